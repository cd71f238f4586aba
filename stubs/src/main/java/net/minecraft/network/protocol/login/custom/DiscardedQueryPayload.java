// Stand-in for Minecraft's DiscardedQueryPayload.
package net.minecraft.network.protocol.login.custom;

import net.minecraft.resources.ResourceLocation;

public record DiscardedQueryPayload(ResourceLocation id) implements CustomQueryPayload {
}
