// Stand-in for Minecraft's Packet: a decoded message that a listener handles.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    // Serverbound packets hand themselves to the server's listener; clientbound ones are only sent.
    default void handle(T listener) {
    }

    default String type() {
        return this.getClass().getSimpleName();
    }
}
