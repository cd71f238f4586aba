// Stand-in for Minecraft's ServerboundKeepAlivePacket.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

public record ServerboundKeepAlivePacket(long id) implements Packet<ServerCommonPacketListenerImpl> {
    @Override
    public void handle(ServerCommonPacketListenerImpl listener) {
        listener.handleKeepAlive(this);
    }
}
