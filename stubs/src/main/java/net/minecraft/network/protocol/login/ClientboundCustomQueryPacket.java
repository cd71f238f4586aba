// Stand-in for Minecraft's ClientboundCustomQueryPacket; every payload here is unknown.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.login.custom.CustomQueryPayload;
import net.minecraft.network.protocol.login.custom.DiscardedQueryPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's, this record is not a Packet.
 */
public record ClientboundCustomQueryPacket(int transactionId, CustomQueryPayload payload) {
    public static ClientboundCustomQueryPacket read(FriendlyByteBuf buf) {
        int transactionId = buf.readVarInt();
        return new ClientboundCustomQueryPacket(transactionId, readUnknownPayload(buf.readResourceLocation(), buf));
    }

    private static DiscardedQueryPayload readUnknownPayload(ResourceLocation id, FriendlyByteBuf buf) {
        int i = buf.readableBytes();
        if (i >= 0 && i <= 1048576) {
            buf.skipBytes(i);
            return new DiscardedQueryPayload(id);
        } else {
            throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        }
    }
}
