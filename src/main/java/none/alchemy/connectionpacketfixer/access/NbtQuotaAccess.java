/*
 * Lets callers override an NBT accounter's quota and read back the quota it had first.
 */
package none.alchemy.connectionpacketfixer.access;

public interface NbtQuotaAccess {
    void connectionPacketFixer$setQuota(long quota);

    long connectionPacketFixer$getOriginalQuota();
}
