/*
 * Hooks the server's channel initializer in two ways: the read timeout it creates uses the
 * configured disconnect timeout, and after setup a handler is put at the head of each new
 * pipeline. That handler asks MalformedTrafficGuard on activation, reads and errors whether the
 * peer is blocked; for a blocked peer it stops activation and drops inbound data and errors,
 * otherwise it reports failures to the guard and passes events on.
 */
package none.alchemy.connectionpacketfixer.mixin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.ReferenceCountUtil;

import java.nio.channels.ClosedChannelException;

import none.alchemy.connectionpacketfixer.config.FixerConfig;
import none.alchemy.connectionpacketfixer.net.MalformedTrafficGuard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.network.ServerConnectionListener$1", priority = 1001)
public abstract class ServerConnectionChannelMixin {
    /**
     * Ignores the seconds passed by the original code and builds the handler from the config
     * value, clamped to at least 1; expect = 0 and require = 0 make a missing constructor call no
     * error.
     */
    @Redirect(method = "initChannel(Lio/netty/channel/Channel;)V",
            at = @At(value = "NEW",
                    target = "io/netty/handler/timeout/ReadTimeoutHandler",
                    remap = false),
            require = 0,
            expect = 0)
    private ReadTimeoutHandler connectionPacketFixer$readTimeout(final int seconds) {
        return new ReadTimeoutHandler(FixerConfig.get().safeDisconnectTimeoutSeconds());
    }

    @Inject(method = "initChannel(Lio/netty/channel/Channel;)V", at = @At("RETURN"), require = 0)
    private void connectionPacketFixer$installMalformedTrafficGuard(final Channel channel, final CallbackInfo ci) {
        // addFirst places the guard ahead of all handlers already in the pipeline, so it sees
        // inbound events before they do.
        channel.pipeline().addFirst("connectionpacketfixer_malformed_guard", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelActive(final ChannelHandlerContext ctx) throws Exception {
                MalformedTrafficGuard.channelActive(ctx);
                // Returning without calling super keeps the activation event from reaching later
                // handlers for a blocked peer.
                if (MalformedTrafficGuard.isBlocked(ctx)) {
                    MalformedTrafficGuard.freeze(ctx);
                    return;
                }
                super.channelActive(ctx);
            }

            @Override
            public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
                MalformedTrafficGuard.channelInactive(ctx);
                super.channelInactive(ctx);
            }

            @Override
            public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
                if (MalformedTrafficGuard.isBlocked(ctx)) {
                    // Released because it is not passed on; a dropped reference-counted message
                    // must be released or its buffer stays allocated.
                    ReferenceCountUtil.release(msg);
                    return;
                }

                try {
                    super.channelRead(ctx, msg);
                } catch (final Exception ex) {
                    // This failure may be the one that blocks the peer; the exception is then
                    // swallowed, and otherwise rethrown unchanged.
                    MalformedTrafficGuard.recordFailure(ctx);
                    if (!MalformedTrafficGuard.isBlocked(ctx)) {
                        throw ex;
                    }
                }
            }

            @Override
            public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
                // Errors from a blocked peer stop here and are neither recorded again nor passed
                // to later handlers.
                if (MalformedTrafficGuard.isBlocked(ctx)) {
                    return;
                }
                if (!(cause instanceof ClosedChannelException)) {
                    MalformedTrafficGuard.recordFailure(ctx);
                }
                ctx.fireExceptionCaught(cause);
            }
        });
    }
}
