/*
 * Lets the quota of an NbtAccounter be replaced after construction, with @Mutable lifting the
 * final modifier, while keeping the quota it had before the first override.
 */
package none.alchemy.connectionpacketfixer.mixin;

import net.minecraft.nbt.NbtAccounter;

import none.alchemy.connectionpacketfixer.access.NbtQuotaAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(NbtAccounter.class)
public abstract class NbtAccounterQuotaMixin implements NbtQuotaAccess {
    @Shadow
    @Final
    @Mutable
    private long quota;

    /**
     * Long.MIN_VALUE marks never overridden: only the first setQuota records the old quota, so
     * repeated overrides keep the true original, and getOriginalQuota returns the live quota until
     * then.
     */
    @Unique
    private long connectionPacketFixer$originalQuota = Long.MIN_VALUE;

    @Override
    public void connectionPacketFixer$setQuota(final long quota) {
        if (this.connectionPacketFixer$originalQuota == Long.MIN_VALUE) {
            this.connectionPacketFixer$originalQuota = this.quota;
        }
        this.quota = quota;
    }

    @Override
    public long connectionPacketFixer$getOriginalQuota() {
        return this.connectionPacketFixer$originalQuota == Long.MIN_VALUE ? this.quota : this.connectionPacketFixer$originalQuota;
    }
}
