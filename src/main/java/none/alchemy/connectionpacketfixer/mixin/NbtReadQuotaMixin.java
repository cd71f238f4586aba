/*
 * At the start of the two-argument FriendlyByteBuf.readNbt, while disablePacketLimits is on,
 * raises the given accounter's quota to Long.MAX_VALUE, so the read that follows counts against
 * that rather than the quota the caller chose.
 */
package none.alchemy.connectionpacketfixer.mixin;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

import none.alchemy.connectionpacketfixer.access.NbtQuotaAccess;
import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FriendlyByteBuf.class)
public abstract class NbtReadQuotaMixin {
    @Inject(method = "readNbt(Lio/netty/buffer/ByteBuf;Lnet/minecraft/nbt/NbtAccounter;)Lnet/minecraft/nbt/Tag;",
            at = @At("HEAD"),
            require = 0)
    private static void connectionPacketFixer$liftNbtQuota(final ByteBuf buf, final NbtAccounter accounter, final CallbackInfoReturnable<Tag> cir) {
        // The cast needs NbtAccounter to implement NbtQuotaAccess at run time, or it throws
        // ClassCastException. The raised quota stays on this accounter object after the read
        // returns.
        if (FixerConfig.get().disablePacketLimits) {
            ((NbtQuotaAccess) accounter).connectionPacketFixer$setQuota(Long.MAX_VALUE);
        }
    }
}
