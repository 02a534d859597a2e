// Plain stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie: only what this project calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/** What a joining connection brings: the account and whether it came by transfer. */
public record CommonListenerCookie(GameProfile gameProfile, int latency, boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) { return new CommonListenerCookie(profile, 0, transferred); }
}
