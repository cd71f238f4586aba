/*
 * Exposes a connection's Netty channel; the accessor mixin implements it on Connection.
 */
package none.alchemy.connectionpacketfixer.access;

import io.netty.channel.Channel;

public interface ConnectionAccess {
    Channel connectionPacketFixer$getChannel();
}
