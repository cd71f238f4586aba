/*
 * Turns off the compression decoder's decompressed-size validation for the span of one decode call
 * when disablePacketLimits is set. The HEAD hook saves the current flag in an added per-decoder
 * field and clears it; the RETURN hook puts the saved value back, so the flag reads as before once
 * decode returns normally.
 */
package none.alchemy.connectionpacketfixer.mixin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.CompressionDecoder;

import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CompressionDecoder.class, priority = 99)
public abstract class CompressionDecoderLimitMixin {
    @Shadow
    private boolean validateDecompressed;

    @Unique
    private boolean connectionPacketFixer$restoreValidation;

    @Inject(method = "decode", at = @At("HEAD"), require = 0)
    private void connectionPacketFixer$relaxDecompressedCheck(final ChannelHandlerContext ctx, final ByteBuf input, final List<Object> output, final CallbackInfo ci) {
        if (FixerConfig.get().disablePacketLimits) {
            // Both hooks test the same setting, so with it unset neither touches the flag.
            this.connectionPacketFixer$restoreValidation = this.validateDecompressed;
            this.validateDecompressed = false;
        }
    }

    @Inject(method = "decode", at = @At("RETURN"), require = 0)
    private void connectionPacketFixer$restoreDecompressedCheck(final ChannelHandlerContext ctx, final ByteBuf input, final List<Object> output, final CallbackInfo ci) {
        if (FixerConfig.get().disablePacketLimits) {
            this.validateDecompressed = this.connectionPacketFixer$restoreValidation;
        }
    }
}
