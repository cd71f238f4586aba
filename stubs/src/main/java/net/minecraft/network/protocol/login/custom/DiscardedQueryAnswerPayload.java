// Stand-in for Minecraft's DiscardedQueryAnswerPayload.
package net.minecraft.network.protocol.login.custom;

public record DiscardedQueryAnswerPayload() implements CustomQueryAnswerPayload {
    public static final DiscardedQueryAnswerPayload INSTANCE = new DiscardedQueryAnswerPayload();
}
