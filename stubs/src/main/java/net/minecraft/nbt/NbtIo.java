// Stand-in for Minecraft's NbtIo: reads a network tag; only the end tag and the byte-array tag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public class NbtIo {
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == 0) {
            return EndTag.INSTANCE;
        }
        if (type != 7) {
            throw new IOException("Unsupported tag type " + type);
        }
        accounter.accountBytes(24L);
        int length = input.readInt();
        accounter.accountBytes(length);
        byte[] data = new byte[length];
        input.readFully(data);
        return new ByteArrayTag(data);
    }
}
