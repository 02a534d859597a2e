/*
 * Holds a sector number plus an x, y, z position in space blocks, and checks it in the
 * constructor, so every instance passes the same range check, whether built directly, parsed from
 * text or loaded from NBT. share() writes the same "sector X Y Z" order that parse() reads, and
 * save() and load() round-trip the four values through fixed tag keys.
 */
package com.obrolio.stellarascent.world.navigation;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

import org.joml.Vector3d;

/**
 * A persistent address in deep space: solar system (sector) plus a position in space blocks.
 */
public record SpaceCoordinates(int sector, double x, double y, double z) {
    /** Rejects out-of-range sectors and non-finite or oversized coordinates. */
    public SpaceCoordinates {
        // The sector must lie in 0..MAX_SYSTEM inclusive, and each axis must be finite with
        // magnitude at most 1.0e26; for example, x = -1.0e26 passes while x = 2.0e26 fails.
        if (sector < 0 || sector > UniverseCatalog.MAX_SYSTEM || !Double.isFinite(x) || !Double.isFinite(y) ||
                !Double.isFinite(z) || Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) > 1.0e26) {
            throw new IllegalArgumentException("Enter a valid sector and three finite space coordinates.");
        }
    }

    public Vector3d position() {
        return new Vector3d(x, y, z);
    }

    public String share() {
        // Locale.ROOT keeps the decimal separator a dot, so parse() can read the text back. One
        // decimal place means 12.34 is shared as 12.3, so a share/parse round trip can lose
        // precision.
        return String.format(Locale.ROOT, "%d %.1f %.1f %.1f", sector, x, y, z);
    }

    /** Parses "sector X Y Z", separated by spaces or commas. */
    public static SpaceCoordinates parse(String value) {
        // Commas become spaces before splitting on runs of whitespace, so "3, 10, -5, 7" yields
        // four parts. Bad numbers throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        String[] parts = value.trim().replace(',', ' ').split("\\s+");
        if (parts.length != 4) throw new IllegalArgumentException("Use: sector X Y Z (space blocks).");
        return new SpaceCoordinates(Integer.parseInt(parts[0]), Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Sector", sector);
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        return tag;
    }

    public static SpaceCoordinates load(CompoundTag tag) {
        // Invalid stored values make the constructor throw; tracked() in SpaceNavigation catches
        // this and discards the tag.
        return new SpaceCoordinates(tag.getInt("Sector"), tag.getDouble("X"),
                tag.getDouble("Y"), tag.getDouble("Z"));
    }
}
