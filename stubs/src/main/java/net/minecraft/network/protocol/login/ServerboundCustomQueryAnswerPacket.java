// Stand-in for Minecraft's ServerboundCustomQueryAnswerPacket; every payload here is unknown, and the
// stand-in server asks no queries, so its listener drops an answer once it is read.
package net.minecraft.network.protocol.login;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.login.custom.CustomQueryAnswerPayload;
import net.minecraft.network.protocol.login.custom.DiscardedQueryAnswerPayload;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public record ServerboundCustomQueryAnswerPacket(int transactionId, CustomQueryAnswerPayload payload)
        implements Packet<ServerLoginPacketListenerImpl> {
    public static ServerboundCustomQueryAnswerPacket read(FriendlyByteBuf buf) {
        int transactionId = buf.readVarInt();
        return new ServerboundCustomQueryAnswerPacket(transactionId, buf.readBoolean() ? readUnknownPayload(buf) : null);
    }

    private static CustomQueryAnswerPayload readUnknownPayload(FriendlyByteBuf buf) {
        int i = buf.readableBytes();
        if (i >= 0 && i <= 1048576) {
            buf.skipBytes(i);
            return DiscardedQueryAnswerPayload.INSTANCE;
        } else {
            throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        }
    }
}
