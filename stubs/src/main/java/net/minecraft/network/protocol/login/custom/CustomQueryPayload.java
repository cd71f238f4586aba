// Stand-in for Minecraft's CustomQueryPayload.
package net.minecraft.network.protocol.login.custom;

public interface CustomQueryPayload {
}
