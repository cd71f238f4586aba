// Stand-in for Minecraft's ServerLoginPacketListenerImpl: an offline login, finished on the client's hello.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.TickablePacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerLoginPacketListenerImpl implements TickablePacketListener {
    private final Connection connection;
    private int tick;

    public ServerLoginPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void tick() {
        if (this.tick++ == 600) {
            this.disconnect(Component.literal("Took too long to log in"));
        }
    }

    public void disconnect(Component reason) {
        this.connection.disconnect(reason);
    }

    /**
     * Accepts any name, unlike Minecraft, which rejects invalid characters.
     */
    public void handleHello(ServerboundHelloPacket packet) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + packet.name()).getBytes(StandardCharsets.UTF_8));
        this.finishLoginAndWaitForClient(new GameProfile(id, packet.name()));
    }

    private void finishLoginAndWaitForClient(GameProfile profile) {
        this.connection.send(new ClientboundGameProfilePacket(profile));
        // Minecraft then awaits the client's login acknowledgement and configuration; this goes
        // straight to play.
        this.connection.setListener(new ServerGamePacketListenerImpl(this.connection, new ServerPlayer(profile)));
    }
}
