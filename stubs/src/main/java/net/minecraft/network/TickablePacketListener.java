// Stand-in for Minecraft's TickablePacketListener.
package net.minecraft.network;

public interface TickablePacketListener extends PacketListener {
    void tick();
}
