// Stand-in for Minecraft's ClientboundGameProfilePacket: login finished.
package net.minecraft.network.protocol.login;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Unlike Minecraft's, handle here does nothing; the real packet passes itself to the client login
 * listener.
 */
public record ClientboundGameProfilePacket(GameProfile gameProfile) implements Packet<PacketListener> {
}
