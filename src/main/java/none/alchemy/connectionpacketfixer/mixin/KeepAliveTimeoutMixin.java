/*
 * Cancels the server listener's keepConnectionAlive at its head while a keep-alive answer is
 * pending and less than keepAlivePendingMillis() has passed since keepAliveTime, so the game's own
 * keep-alive handling waits until that window ends.
 */
package none.alchemy.connectionpacketfixer.mixin;

import net.minecraft.Util;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class KeepAliveTimeoutMixin {
    @Shadow
    private long keepAliveTime;

    @Shadow
    private boolean keepAlivePending;

    @Inject(method = "keepConnectionAlive", at = @At("HEAD"), cancellable = true, require = 0)
    private void connectionPacketFixer$waitForKeepAlive(final CallbackInfo ci) {
        // With nothing pending the game's method always runs. Example: keepAliveTime 15000 and a
        // clock of 40000 give 25000 ms elapsed. A window of 30000 skips this call, but a window of
        // 25000 does not, because the comparison is strictly less than.
        if (this.keepAlivePending && Util.getMillis() - this.keepAliveTime < FixerConfig.get().keepAlivePendingMillis()) {
            ci.cancel();
        }
    }
}
