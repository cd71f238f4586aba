// Stand-in for Minecraft's VarInt: the protocol's variable-length int.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;

public class VarInt {
    public static int read(ByteBuf buf) {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << (i * 7);
            if (b >= 0) {
                return value;
            }
        }
        // Minecraft's VarInt throws a plain RuntimeException here; this stub throws
        // CorruptedFrameException.
        throw new CorruptedFrameException("VarInt too big");
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return buf.writeByte(value);
    }
}
