/*
 * Adds error accounting and bounded teardown to Connection. Each exception reaching
 * exceptionCaught is reported to MalformedTrafficGuard unless it is a closed-channel error,
 * counted, and optionally logged with the packet being sent at that moment; the twentieth one
 * disconnects with a reason and dismantles the channel. The doSendPacket hooks track that packet,
 * and the wait inside disconnect is capped at ten seconds.
 */
package none.alchemy.connectionpacketfixer.mixin;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import none.alchemy.connectionpacketfixer.ConnectionPacketFixer;
import none.alchemy.connectionpacketfixer.config.FixerConfig;
import none.alchemy.connectionpacketfixer.net.MalformedTrafficGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionErrorLimitMixin {
    @Shadow
    private volatile PacketListener packetListener;

    @Shadow
    private DisconnectionDetails disconnectionDetails;

    @Shadow
    public abstract void disconnect(Component reason);

    @Unique
    private int connectionPacketFixer$errorCount;

    /**
     * Non-null only while doSendPacket runs: set at its start and cleared when it returns, so the
     * debug log can name a packet that was being sent when the error arrived.
     */
    @Unique
    private Packet<?> connectionPacketFixer$lastPacket;

    @Inject(method = "exceptionCaught", at = @At("HEAD"), require = 0)
    private void connectionPacketFixer$countNetworkErrors(final ChannelHandlerContext ctx, final Throwable cause, final CallbackInfo ci) {
        // Closed-channel errors are neither reported to the guard nor logged, but they still count
        // toward the limit.
        if (!(cause instanceof ClosedChannelException)) {
            MalformedTrafficGuard.recordFailure(ctx);
        }

        this.connectionPacketFixer$errorCount++;

        if (FixerConfig.get().debugPrintMessages
                && this.disconnectionDetails == null
                && !(cause instanceof ClosedChannelException)) {
            ConnectionPacketFixer.LOG.warn("Network error in {} for {}",
                    ctx.name(),
                    this.connectionPacketFixer$listenerName(),
                    cause);
            if (this.connectionPacketFixer$lastPacket != null) {
                ConnectionPacketFixer.LOG.warn("Last packet queued before error: {}",
                        this.connectionPacketFixer$lastPacket.type());
            }
        }

        // The counter starts at 0, so errors one to nineteen return here and the twentieth reaches
        // 20 and forces the disconnect; after the reset to Integer.MIN_VALUE / 2 it would take
        // over a billion more errors to reach 20 again.
        if (this.connectionPacketFixer$errorCount < 20) {
            return;
        }

        // Push the counter far below the limit so the forced teardown runs only once
        this.connectionPacketFixer$errorCount = Integer.MIN_VALUE / 2;
        this.disconnect(Component.literal("Too many network errors"));

        // Each step starts from the previous future's listener, so they run in order: disconnect,
        // deregister from the event loop, close, and only then strip the pipeline; a listener runs
        // once its step completes, whether or not it succeeded.
        ctx.channel().disconnect().addListener(future -> ctx.channel().deregister().addListener(done ->
                ctx.channel().close().addListener(closed -> {
                    // Iterates over a copy because removing handlers changes the pipeline's name
                    // list; a removal that throws, for example for a handler already gone, is
                    // skipped.
                    for (final String name : new ArrayList<>(ctx.channel().pipeline().names())) {
                        try {
                            ctx.channel().pipeline().remove(name);
                        } catch (final RuntimeException ignored) {
                        }
                    }
                })));
    }

    /**
     * Replaces the unbounded wait on the future inside disconnect with a ten-second wait; the
     * future is returned whether or not it completed, and an interrupt is re-flagged on the thread
     * instead of being lost.
     */
    @Redirect(method = "disconnect(Lnet/minecraft/network/DisconnectionDetails;)V",
            at = @At(value = "INVOKE",
                    target = "Lio/netty/channel/ChannelFuture;awaitUninterruptibly()Lio/netty/channel/ChannelFuture;",
                    remap = false),
            require = 0)
    private ChannelFuture connectionPacketFixer$boundedDisconnectWait(final ChannelFuture future) {
        try {
            future.await(10L, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            ConnectionPacketFixer.LOG.warn("Interrupted while waiting for network disconnect cleanup");
        }
        return future;
    }

    @Inject(method = "doSendPacket", at = @At("HEAD"), require = 0)
    private void connectionPacketFixer$rememberPacket(final Packet<?> packet, final PacketSendListener listener, final boolean immediate, final CallbackInfo ci) {
        this.connectionPacketFixer$lastPacket = packet;
    }

    @Inject(method = "doSendPacket", at = @At("RETURN"), require = 0)
    private void connectionPacketFixer$clearPacket(final Packet<?> packet, final PacketSendListener listener, final boolean immediate, final CallbackInfo ci) {
        this.connectionPacketFixer$lastPacket = null;
    }

    @Unique
    private String connectionPacketFixer$listenerName() {
        // Reads the volatile listener once; in play state it names the player, otherwise it falls
        // back to the listener's toString or "null".
        final PacketListener listener = this.packetListener;
        if (listener instanceof ServerGamePacketListenerImpl serverListener) {
            return serverListener.getPlayer().getName().getString();
        }
        return String.valueOf(listener);
    }
}
