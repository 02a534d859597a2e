/*
 * Turns a scan tag into a client-only player entity that previews the scanned player's appearance.
 * The UUID comes from the stored PlayerUUID, or else from a name-based UUID of PlayerName, so the
 * same name always yields the same id.
 */
package com.obrolio.stellarascent.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.nbt.CompoundTag;

/** Builds a client-side player model for previews from a scan's stored name, UUID and skin texture. */
final class ScannedPlayerPortrait {
    static RemotePlayer create(CompoundTag scan) {
        GameProfile profile = new GameProfile(scan.hasUUID("PlayerUUID") ? scan.getUUID("PlayerUUID")
                : UUID.nameUUIDFromBytes(scan.getString("PlayerName").getBytes(StandardCharsets.UTF_8)), scan.getString("PlayerName"));
        // The textures property is signed only when a signature was stored; without SkinTexture
        // the profile gets no textures property at all.
        if (scan.contains("SkinTexture")) profile.getProperties().put("textures", scan.contains("SkinSignature")
                ? new Property("textures", scan.getString("SkinTexture"), scan.getString("SkinSignature"))
                : new Property("textures", scan.getString("SkinTexture")));
        return new RemotePlayer(Minecraft.getInstance().level, profile) {
            // Overridden so the skin is looked up from the profile built above, with its stored
            // textures.
            @Override public PlayerSkin getSkin() { return Minecraft.getInstance().getSkinManager().getInsecureSkin(profile); }
        };
    }
    private ScannedPlayerPortrait() {}
}
