/*
 * Replaces the int constant 600 in the login listener's tick with
 * FixerConfig.get().safeLoginTimeoutTicks(), ignoring the value passed in and reading the config
 * anew on every tick.
 */
package none.alchemy.connectionpacketfixer.mixin;

import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import none.alchemy.connectionpacketfixer.config.FixerConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class LoginTimeoutMixin {
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 600), require = 0)
    private int connectionPacketFixer$loginTimeoutTicks(final int ticks) {
        return FixerConfig.get().safeLoginTimeoutTicks();
    }
}
