// Stand-in for Minecraft's ServerboundHelloPacket.
package net.minecraft.network.protocol.login;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

/**
 * No UUID here, unlike Minecraft's.
 */
public record ServerboundHelloPacket(String name) implements Packet<ServerLoginPacketListenerImpl> {
    @Override
    public void handle(ServerLoginPacketListenerImpl listener) {
        listener.handleHello(this);
    }
}
