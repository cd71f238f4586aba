package none.alchemy.connectionpacketfixer.mixin;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.custom.CustomQueryAnswerPayload;
import net.minecraft.network.protocol.login.custom.DiscardedQueryAnswerPayload;

import none.alchemy.connectionpacketfixer.ConnectionPacketFixer;
import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tolerates oversized packet data that does not map to a known login-plugin
 * channel.
 */
@Mixin(ServerboundCustomQueryAnswerPacket.class)
public final class ServerboundLoginQueryResponseLimitMixin {
    /**
     * Runs just before readUnknownPayload builds its IllegalArgumentException, so it fires only on
     * the oversized path. require = 0 lets loading continue if that call is absent.
     */
    @Inject(
            method = "readUnknownPayload",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/IllegalArgumentException;<init>(Ljava/lang/String;)V"
            ),
            cancellable = true,
            require = 0
    )
    private static void connectionPacketFixer$acceptLargeUnknownPayload(
            FriendlyByteBuf data, CallbackInfoReturnable<CustomQueryAnswerPayload> cir) {
        if (FixerConfig.get().debugPrintMessages) {
            ConnectionPacketFixer.LOG.warn("Discarding oversized unknown serverbound login query response ({} bytes)", data.readableBytes());
        }

        // The payload is skipped, as the game skips an allowed one, so the packet is read to its end.
        // Setting a return value cancels the method, so the exception is never thrown. With the
        // option off, the original exception still follows.
        if (FixerConfig.get().disableLoginLimits) {
            data.skipBytes(data.readableBytes());
            cir.setReturnValue(DiscardedQueryAnswerPayload.INSTANCE);
        }
    }
}
