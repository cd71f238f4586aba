/*
 * Replaces the int constant 2097152 in the chunk data packet's RegistryFriendlyByteBuf constructor
 * with Integer.MAX_VALUE while disablePacketLimits is on, and returns it unchanged otherwise.
 */
package none.alchemy.connectionpacketfixer.mixin;

import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;

import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ClientboundLevelChunkPacketData.class)
public abstract class ChunkPacketLimitMixin {
    /**
     * require = 0 lets loading continue if no matching constant is found. The config is read on
     * every construction, so a reload applies to the next packet.
     */
    @ModifyConstant(method = "<init>(Lnet/minecraft/network/RegistryFriendlyByteBuf;II)V",
            constant = @Constant(intValue = 2097152),
            require = 0)
    private int connectionPacketFixer$chunkBufferLimit(final int limit) {
        return FixerConfig.get().disablePacketLimits ? Integer.MAX_VALUE : limit;
    }
}
