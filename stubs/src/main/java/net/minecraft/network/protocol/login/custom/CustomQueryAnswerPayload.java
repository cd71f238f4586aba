// Stand-in for Minecraft's CustomQueryAnswerPayload.
package net.minecraft.network.protocol.login.custom;

public interface CustomQueryAnswerPayload {
}
