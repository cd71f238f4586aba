// Stand-in for Minecraft's ClientboundLevelChunkPacketData: the chunk buffer and its size check.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class ClientboundLevelChunkPacketData {
    private final byte[] buffer;

    public ClientboundLevelChunkPacketData(RegistryFriendlyByteBuf buf, int x, int z) {
        // Only the buffer is read; Minecraft's also reads heightmaps.
        int k = buf.readVarInt();
        if (k > 2097152) {
            throw new RuntimeException("Chunk Packet trying to allocate too much memory on read.");
        }
        this.buffer = new byte[k];
        buf.readBytes(this.buffer);
    }
}
