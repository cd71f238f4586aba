// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the keep-alive exchange.
package net.minecraft.server.network;

import net.minecraft.Util;
import net.minecraft.network.Connection;
import net.minecraft.network.TickablePacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;

public abstract class ServerCommonPacketListenerImpl implements TickablePacketListener {
    protected final Connection connection;
    private long keepAliveTime;
    private boolean keepAlivePending;
    private long keepAliveChallenge;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
        this.keepAliveTime = Util.getMillis();
    }

    protected void keepConnectionAlive() {
        long l = Util.getMillis();
        if (l - this.keepAliveTime >= 15000L) {
            if (this.keepAlivePending) {
                this.disconnect(Component.literal("Timed out"));
            } else {
                this.keepAlivePending = true;
                this.keepAliveTime = l;
                this.keepAliveChallenge = l;
                this.send(new ClientboundKeepAlivePacket(this.keepAliveChallenge));
            }
        }
    }

    /**
     * Unlike Minecraft's, a matching answer updates no latency, and a mismatch disconnects even a
     * singleplayer owner.
     */
    public void handleKeepAlive(ServerboundKeepAlivePacket packet) {
        if (this.keepAlivePending && packet.id() == this.keepAliveChallenge) {
            this.keepAlivePending = false;
        } else {
            this.disconnect(Component.literal("Timed out"));
        }
    }

    public void send(Packet<?> packet) {
        this.connection.send(packet);
    }

    public void disconnect(Component reason) {
        this.connection.disconnect(reason);
    }
}
