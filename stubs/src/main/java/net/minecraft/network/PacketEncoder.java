// Stand-in for Minecraft's PacketEncoder, in the wire format that PacketDecoder describes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToByteEncoder;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.login.ClientboundGameProfilePacket;

public class PacketEncoder extends MessageToByteEncoder<Packet<?>> {
    @Override
    protected void encode(ChannelHandlerContext ctx, Packet<?> packet, ByteBuf out) {
        // Writes the 0 not-compressed size itself; Minecraft's PacketEncoder writes only the id
        // and fields.
        FriendlyByteBuf buf = new FriendlyByteBuf(out).writeVarInt(0);
        if (packet instanceof ClientboundGameProfilePacket profile) {
            buf.writeVarInt(0x02).writeUUID(profile.gameProfile().getId()).writeUtf(profile.gameProfile().getName());
        } else if (packet instanceof ClientboundKeepAlivePacket keepAlive) {
            buf.writeVarInt(0x00).writeLong(keepAlive.id());
        } else {
            throw new EncoderException("No wire form for " + packet.type());
        }
    }
}
