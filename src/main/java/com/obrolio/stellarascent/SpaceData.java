/*
 * Holds a player's space state as public fields, mirrored to a compound tag under
 * StellarAscentSpace in the player's persistent data. Callers load a fresh copy, change fields and
 * call save. Copies share nothing, so an unsaved change is lost, and of two copies loaded together
 * the later save overwrites the earlier.
 */
package com.obrolio.stellarascent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Fields are not validated; whatever value is set gets written as is.
 */
public final class SpaceData {
    public static final String ROOT_KEY = "StellarAscentSpace";
    public boolean inSpace;
    public boolean inCore;
    public double x;
    public double y;
    public double z;
    public double originX;
    public double originZ;
    public double lastPhysicalX;
    public double lastPhysicalY;
    public double lastPhysicalZ;
    public boolean grantedFlight;
    public boolean spaceFlyEnabled;
    public boolean buildFlight;
    /**
     * Defaults to 1.0 when the tag lacks the key, unlike the other numeric fields, which read as
     * 0.
     */
    public double spaceFlySpeed;
    public int faceTransferCooldown;

    /**
     * A missing root compound or missing keys yield false and 0 from the tag getters, so a new
     * player loads as not in space with flight off.
     */
    public static SpaceData load(Player player) {
        CompoundTag tag = player.getPersistentData().getCompound(ROOT_KEY);
        SpaceData data = new SpaceData();
        data.inSpace = tag.getBoolean("InSpace");
        data.inCore = tag.getBoolean("InCore");
        data.x = tag.getDouble("X"); data.y = tag.getDouble("Y"); data.z = tag.getDouble("Z");
        data.originX = tag.getDouble("OriginX"); data.originZ = tag.getDouble("OriginZ");
        data.lastPhysicalX = tag.getDouble("LastPhysicalX");
        data.lastPhysicalY = tag.getDouble("LastPhysicalY");
        data.lastPhysicalZ = tag.getDouble("LastPhysicalZ");
        data.grantedFlight = tag.getBoolean("GrantedFlight");
        data.spaceFlyEnabled = tag.getBoolean("SpaceFlyEnabled");
        data.buildFlight = tag.getBoolean("BuildFlight");
        // contains tells a speed that was never saved apart from a stored 0; without it, a fresh
        // player would get speed 0.
        data.spaceFlySpeed = tag.contains("SpaceFlySpeed") ? tag.getDouble("SpaceFlySpeed") : 1.0D;
        data.faceTransferCooldown = tag.getInt("FaceTransferCooldown");
        return data;
    }

    /**
     * Writes a new compound that replaces the whole root entry, so any key under ROOT_KEY not
     * written here is dropped; the key names must match those read in load.
     */
    public void save(Player player) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("InSpace", inSpace);
        tag.putBoolean("InCore", inCore);
        tag.putDouble("X", x); tag.putDouble("Y", y); tag.putDouble("Z", z);
        tag.putDouble("OriginX", originX); tag.putDouble("OriginZ", originZ);
        tag.putDouble("LastPhysicalX", lastPhysicalX);
        tag.putDouble("LastPhysicalY", lastPhysicalY);
        tag.putDouble("LastPhysicalZ", lastPhysicalZ);
        tag.putBoolean("GrantedFlight", grantedFlight);
        tag.putBoolean("SpaceFlyEnabled", spaceFlyEnabled);
        tag.putBoolean("BuildFlight", buildFlight);
        tag.putDouble("SpaceFlySpeed", spaceFlySpeed);
        tag.putInt("FaceTransferCooldown", faceTransferCooldown);
        player.getPersistentData().put(ROOT_KEY, tag);
    }
}
