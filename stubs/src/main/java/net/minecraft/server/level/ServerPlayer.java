// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

public class ServerPlayer {
    private final GameProfile gameProfile;

    public ServerPlayer(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public Component getName() {
        return Component.literal(this.gameProfile.getName());
    }
}
