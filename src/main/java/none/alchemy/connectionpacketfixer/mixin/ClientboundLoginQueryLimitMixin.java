/*
 * Relaxes the size check when decoding an unknown custom login query: the hook runs just before
 * readUnknownPayload would build its IllegalArgumentException, and with disableLoginLimits set it
 * returns a discarded payload instead. With require = 0, a target that cannot be found is skipped
 * rather than failing startup.
 */
package none.alchemy.connectionpacketfixer.mixin;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.custom.DiscardedQueryPayload;
import net.minecraft.resources.ResourceLocation;

import none.alchemy.connectionpacketfixer.ConnectionPacketFixer;
import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientboundCustomQueryPacket.class)
public final class ClientboundLoginQueryLimitMixin {
    @Inject(method = "readUnknownPayload",
            at = @At(value = "INVOKE", target = "Ljava/lang/IllegalArgumentException;<init>(Ljava/lang/String;)V"),
            cancellable = true,
            require = 0)
    private static void connectionPacketFixer$acceptLargeUnknownPayload(
            final ResourceLocation id,
            final FriendlyByteBuf data,
            final CallbackInfoReturnable<DiscardedQueryPayload> cir
    ) {
        // Logs whenever this path is reached with debugging on, even if limits are kept and the
        // exception still follows.
        if (FixerConfig.get().debugPrintMessages) {
            ConnectionPacketFixer.LOG.warn("Discarding oversized unknown clientbound login query payload {} ({} bytes)",
                    id,
                    data.readableBytes());
        }
        if (FixerConfig.get().disableLoginLimits) {
            // Consumes every remaining byte so the buffer ends fully read; setReturnValue then
            // cancels the method before the exception is created.
            data.skipBytes(data.readableBytes());
            cir.setReturnValue(new DiscardedQueryPayload(id));
        }
    }
}
