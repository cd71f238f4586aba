/*
 * Mixin generates the ConnectionAccess getter on Connection, returning its private channel field,
 * so a Connection cast to the interface exposes its Netty channel.
 */
package none.alchemy.connectionpacketfixer.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import none.alchemy.connectionpacketfixer.access.ConnectionAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Connection.class)
public interface ConnectionAccessorMixin extends ConnectionAccess {
    @Override
    @Accessor("channel")
    Channel connectionPacketFixer$getChannel();
}
