// Stand-in for Minecraft's Connection: hands decoded packets to its listener, sends packets, and ends on errors.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.TimeoutException;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private Channel channel;
    private volatile PacketListener packetListener;
    private DisconnectionDetails disconnectionDetails;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.channel = ctx.channel();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The game only logs a SkipPacketException, and the connection stays open.
        if (!(cause instanceof SkipPacketException) && this.channel.isOpen()) {
            // In this stub the channel closes at once. The game's Connection first tries to send
            // the peer a disconnect packet when the protocol has one.
            this.disconnect(Component.literal(cause instanceof TimeoutException ? "Timed out" : "Internal Exception: " + cause));
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet<?> packet) {
        if (this.channel.isOpen()) {
            genericsFtw(packet, this.packetListener);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void genericsFtw(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return this.packetListener;
    }

    public void send(Packet<?> packet) {
        this.doSendPacket(packet, null, true);
    }

    private void doSendPacket(Packet<?> packet, PacketSendListener listener, boolean flush) {
        if (flush) {
            this.channel.writeAndFlush(packet);
        } else {
            this.channel.write(packet);
        }
    }

    /**
     * This stub only ticks the listener. The game's tick also flushes queued packets and handles a
     * channel that has closed.
     */
    public void tick() {
        if (this.packetListener instanceof TickablePacketListener tickable) {
            tickable.tick();
        }
    }

    public boolean isConnecting() {
        return this.channel == null;
    }

    public boolean isConnected() {
        return this.channel != null && this.channel.isOpen();
    }

    public void disconnect(Component reason) {
        this.disconnect(new DisconnectionDetails(reason));
    }

    public void disconnect(DisconnectionDetails details) {
        if (this.isConnected()) {
            this.channel.close().awaitUninterruptibly();
            this.disconnectionDetails = details;
        }
    }

    public DisconnectionDetails getDisconnectionDetails() {
        return this.disconnectionDetails;
    }
}
