// Stand-in for Minecraft's PacketDecoder, with a wire format of the stand-in server's own.
//
// A frame is a varint length, then a varint uncompressed size (0: not compressed; else zlib data that inflates
// to that size), then a varint packet id and its fields:
//   login, from the client: 0x00 hello (name: varint-length UTF-8);
//                           0x02 custom query answer (varint transaction id, boolean, then the payload to the end)
//   login, to the client:   0x02 login finished (UUID as two longs, name: varint-length UTF-8)
//   play, both ways:        0x00 keep-alive (long id)
// The server sends its frames uncompressed. An unknown id, a packet cut short or bytes left over is a DecoderException.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.minecraft.network.protocol.login.ServerboundCustomQueryAnswerPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public class PacketDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        FriendlyByteBuf buf = new FriendlyByteBuf(in);
        boolean login = ctx.pipeline().get(Connection.class).getPacketListener() instanceof ServerLoginPacketListenerImpl;
        int id = buf.readVarInt();
        Packet<?> packet;
        if (login && id == 0x00) {
            packet = new ServerboundHelloPacket(buf.readUtf());
        } else if (login && id == 0x02) {
            packet = ServerboundCustomQueryAnswerPacket.read(buf);
        } else if (!login && id == 0x00) {
            packet = new ServerboundKeepAlivePacket(buf.readLong());
        } else {
            throw new DecoderException("Unknown packet id " + id);
        }
        if (buf.readableBytes() > 0) {
            throw new DecoderException("Packet " + packet.type() + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
        }
        out.add(packet);
    }
}
