// Stand-in for Minecraft's FriendlyByteBuf: a view over a ByteBuf with the reads and writes that are called.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public static Tag readNbt(ByteBuf buf) {
        return readNbt(buf, NbtAccounter.create(2097152L));
    }

    /**
     * In this stub an end tag comes back as EndTag.INSTANCE, whereas the game's readNbt returns
     * null.
     */
    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try {
            return NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter);
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    public int readableBytes() {
        return this.source.readableBytes();
    }

    public FriendlyByteBuf skipBytes(int length) {
        this.source.skipBytes(length);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] target) {
        this.source.readBytes(target);
        return this;
    }

    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    public long readLong() {
        return this.source.readLong();
    }

    public FriendlyByteBuf writeLong(long value) {
        this.source.writeLong(value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(this.source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this.source, value);
        return this;
    }

    /**
     * This stub checks no length limit, unlike the game's readUtf, which rejects strings longer
     * than 32767 characters.
     */
    public String readUtf() {
        int length = this.readVarInt();
        String text = this.source.toString(this.source.readerIndex(), length, StandardCharsets.UTF_8);
        this.source.skipBytes(length);
        return text;
    }

    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        this.writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        return this.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(this.readUtf());
    }
}
