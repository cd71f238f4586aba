// Stand-in for Minecraft's Varint21FrameDecoder: frames behind a varint length of at most 21 bits.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/**
 * Unlike Minecraft's, this stub takes no bandwidth monitor and reports no received bytes.
 */
public class Varint21FrameDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int start = in.readerIndex();
        int length = 0;
        for (int i = 0; ; i++) {
            if (i == 3) {
                throw new CorruptedFrameException("length wider than 21-bit");
            }
            if (!in.isReadable()) {
                in.readerIndex(start);
                return;
            }
            byte b = in.readByte();
            length |= (b & 0x7F) << (i * 7);
            if (b >= 0) {
                break;
            }
        }
        if (in.readableBytes() < length) {
            in.readerIndex(start);
            return;
        }
        out.add(in.readRetainedSlice(length));
    }
}
