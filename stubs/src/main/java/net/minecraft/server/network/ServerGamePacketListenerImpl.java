// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        super(connection);
        this.player = player;
    }

    @Override
    public void tick() {
        // Ticks only the keep-alive, unlike Minecraft's.
        this.keepConnectionAlive();
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }
}
