// Stand-in for Minecraft's CompressionDecoder: checks the declared size and inflates exactly that many bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.zip.Inflater;

/**
 * Unlike Minecraft's decoder, which has a setter that Connection uses to change the threshold and
 * validation flag, this stub has none, so both stay as constructed.
 */
public class CompressionDecoder extends ByteToMessageDecoder {
    private final Inflater inflater;
    private int threshold;
    private boolean validateDecompressed;

    public CompressionDecoder(int threshold, boolean validateDecompressed) {
        this.threshold = threshold;
        this.validateDecompressed = validateDecompressed;
        this.inflater = new Inflater();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() == 0) {
            return;
        }
        int size = VarInt.read(in);
        if (size == 0) {
            out.add(in.readBytes(in.readableBytes()));
            return;
        }
        if (this.validateDecompressed) {
            if (size < this.threshold) {
                throw new DecoderException("Badly compressed packet - size of " + size + " is below server threshold of " + this.threshold);
            }
            if (size > 8388608) {
                throw new DecoderException("Badly compressed packet - size of " + size + " is larger than protocol maximum of 8388608");
            }
        }
        byte[] compressed = new byte[in.readableBytes()];
        in.readBytes(compressed);
        this.inflater.setInput(compressed);
        byte[] inflated = new byte[size];
        int length = this.inflater.inflate(inflated);
        boolean finished = this.inflater.finished();
        this.inflater.reset();
        if (length != size || !finished) {
            throw new DecoderException("Badly compressed packet - actual length of uncompressed payload does not match declared size " + size);
        }
        out.add(Unpooled.wrappedBuffer(inflated));
    }
}
