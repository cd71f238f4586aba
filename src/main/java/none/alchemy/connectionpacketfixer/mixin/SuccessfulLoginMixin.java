/*
 * After the login listener's finishLoginAndWaitForClient completes, tells MalformedTrafficGuard
 * that this connection's Netty channel has authenticated. Its identifier then stops collecting
 * malformed-traffic failures, and any pending count is dropped. With require = 0, a missing target
 * method does not fail the mixin load.
 */
package none.alchemy.connectionpacketfixer.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import none.alchemy.connectionpacketfixer.access.ConnectionAccess;
import none.alchemy.connectionpacketfixer.net.MalformedTrafficGuard;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on {@link ServerLoginPacketListenerImpl} to clear malformed packet tracking
 * when a client successfully authenticates.
 */
@Mixin(ServerLoginPacketListenerImpl.class)
public abstract class SuccessfulLoginMixin {
    @Shadow
    @Final
    private Connection connection;

    @Inject(method = "finishLoginAndWaitForClient", at = @At("TAIL"), require = 0)
    private void connectionPacketFixer$markAuthenticated(GameProfile loginProfile, CallbackInfo ci) {
        // The Netty channel comes from the Connection through the ConnectionAccess accessor,
        // because the guard keys its state by channel.
        MalformedTrafficGuard.markAuthenticated(((ConnectionAccess) this.connection).connectionPacketFixer$getChannel());
    }
}
