/*
 * Builds a scan tag for a player and hands it to `DiscoveryService`. `scannable` gates scans to
 * living, non-spectator players that are not fake players. `scan` records identity, health, scale,
 * the first skin texture and trait rows; `DiscoveryWorlds.at` then adds observed-world data, and
 * its world name replaces the dimension id as habitat.
 */
package com.obrolio.stellarascent.world.discovery;

import com.mojang.authlib.properties.Property;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class PlayerScans {
    public static boolean scannable(Entity entity) {
        return entity instanceof Player player && player.isAlive() && !player.isSpectator() && !(player instanceof FakePlayer);
    }
    public static String id(Player player) { return id(player.getUUID()); }
    public static String id(UUID player) { return "player:" + player; }
    public static CompoundTag scan(ServerPlayer observer, Player subject) {
        var out = new CompoundTag(); out.putBoolean("PlayerRecord", true); out.putUUID("PlayerUUID", subject.getUUID());
        out.putString("PlayerName", subject.getGameProfile().getName()); out.putString("Name", subject.getGameProfile().getName());
        out.putString("Id", id(subject)); out.putString("Category", "player"); out.putString("Habitat", subject.level().dimension().location().toString());
        out.putFloat("ScannedHealth", subject.getHealth()); out.putFloat("ScannedMaxHealth", subject.getMaxHealth());
        out.putDouble("ScannedScale", subject.getScale());
        // Only the first textures property is copied, along with its signature when it has one.
        for (Property texture : subject.getGameProfile().getProperties().get("textures")) {
            out.putString("SkinTexture", texture.value());
            if (texture.hasSignature()) out.putString("SkinSignature", texture.signature());
            break;
        }
        trait(out, "Player: " + subject.getGameProfile().getName(), "This record follows the player's account identity, even if their displayed name changes.");
        // Creative shows as "Creative"; otherwise a server player's actual game mode is named, and
        // any other player is shown as "Survival".
        trait(out, "Mode: " + (subject.isCreative() ? "Creative" : subject instanceof ServerPlayer server ? server.gameMode.getGameModeForPlayer().getName() : "Survival"), "Observed game mode at scan time.");
        trait(out, "Armour: " + subject.getArmorValue(), "Observed armour protection at scan time.");
        trait(out, "Movement speed: " + String.format(Locale.ROOT, "%.2f", subject.getAttributeValue(Attributes.MOVEMENT_SPEED)), "Observed movement attribute, including current modifiers.");
        DiscoveryWorlds.at(observer, out, subject.position(), null);
        // The world name from `DiscoveryWorlds.at`, when present, overrides the dimension id
        // stored as habitat earlier.
        if (out.contains("ObservedWorldName")) out.putString("Habitat", out.getString("ObservedWorldName"));
        return out;
    }
    private static void trait(CompoundTag out, String title, String help) {
        // Reads the compound-typed (type 10) trait list and puts it back after appending, so that
        // the first call also creates the "Traits" entry.
        var traits = out.getList("Traits", 10); var tag = new CompoundTag(); tag.putString("Title", title); tag.putString("Help", help);
        traits.add(tag); out.put("Traits", traits);
    }
    public static void observe(ServerPlayer observer, Player subject, boolean fresh) {
        var scan = scan(observer, subject);
        // The display name passed along is the profile name stored in the scan.
        DiscoveryService.observed(observer, id(subject), "player", scan.getString("Name"), scan, fresh);
    }
    private PlayerScans() {}
}
