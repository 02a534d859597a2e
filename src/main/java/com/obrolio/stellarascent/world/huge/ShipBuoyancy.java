/*
 * Estimates how much of a hull made of oriented boxes lies in water and turns that into a lift,
 * torque and drag impulse. Water indexes the water boxes by the block cell of each box's minimum
 * corner. submerged walks the block cells under each hull box's axis-aligned bounds and clips the
 * bounds against that cell's water box. It scales each clip by the box's true-to-bounds volume
 * ratio and also returns the wet centroid. impulse uses that volume and centroid.
 */
package com.obrolio.stellarascent.world.huge;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/** Buoyancy for a ship hull made of oriented boxes, measured against per-block water boxes. */
public final class ShipBuoyancy {
    public static final class Water {
        private final Long2ObjectMap<AABB> cells;

        public Water(List<AABB> boxes) {
            Long2ObjectOpenHashMap<AABB> map = new Long2ObjectOpenHashMap<>(boxes.size());
            // Each box is keyed by its floored minimum corner, so a later box in the same cell
            // replaces an earlier one.
            for (AABB b : boxes) map.put(BlockPos.asLong(
                (int) Math.floor(b.minX), (int) Math.floor(b.minY), (int) Math.floor(b.minZ)), b);
            cells = Long2ObjectMaps.unmodifiable(map);
        }

        public boolean isEmpty() {
            return cells.isEmpty();
        }
    }

    public record Wet(double volume, Vector3d center) {
    }

    public record Impulse(Vector3d linear, Vector3d angular) {
    }

    public static Wet submerged(List<SweptOrientedBox.Box> hull, List<AABB> water) {
        return submerged(hull, new Water(water));
    }

    public static Wet submerged(List<SweptOrientedBox.Box> hull, Water water) {
        double volume = 0.0;
        Vector3d weighted = new Vector3d();
        for (SweptOrientedBox.Box part : hull) {
            AABB b = part.bounds();
            double boundVolume = b.getXsize() * b.getYsize() * b.getZsize();
            if (boundVolume <= 1.0e-12) continue;
            // ratio of the oriented box's true volume to its axis-aligned bounds
            double scale = 8.0 * part.half().x * part.half().y * part.half().z / boundVolume;
            // Covers every cell the bounds touch; bounds from 0.2 to 1.5 on x visit cells 0 and 1.
            for (int x = (int) Math.floor(b.minX); x < (int) Math.ceil(b.maxX); x++) {
                for (int y = (int) Math.floor(b.minY); y < (int) Math.ceil(b.maxY); y++) {
                    for (int z = (int) Math.floor(b.minZ); z < (int) Math.ceil(b.maxZ); z++) {
                        AABB fluid = water.cells.get(BlockPos.asLong(x, y, z));
                        if (fluid == null || !b.intersects(fluid)) continue;
                        AABB clip = b.intersect(fluid);
                        double wet = clip.getXsize() * clip.getYsize() * clip.getZsize() * scale;
                        volume += wet;
                        // Clip centres are weighted by their wet volume so the later division
                        // yields the wet centroid.
                        weighted.add(wet * (clip.minX + clip.maxX) * 0.5, wet * (clip.minY + clip.maxY) * 0.5,
                            wet * (clip.minZ + clip.maxZ) * 0.5);
                    }
                }
            }
        }
        // A hull with no wet volume gets a zero centre rather than a division by zero.
        return new Wet(volume, volume > 1.0e-12 ? weighted.div(volume) : new Vector3d());
    }

    /** Lift opposite gravity scaled by the submerged volume, its torque about the given center,
     * and drag that damps the relative velocity in proportion to submersion. */
    public static Impulse impulse(double mass, Wet wet, Vector3d gravity, Vector3d relative,
                                  Vector3d center, double seconds) {
        // A non-positive mass or time, or no wet volume, yields a zero impulse.
        if (mass <= 0.0 || wet.volume <= 1.0e-12 || seconds <= 0.0) return new Impulse(new Vector3d(), new Vector3d());
        // With gravity (0, -9.8, 0), a wet volume of 2 and 0.05 s, the lift is (0, 0.98, 0).
        Vector3d lift = new Vector3d(gravity).mul(-wet.volume * seconds);
        // The torque comes from applying the lift at the wet centroid, measured about the given
        // centre.
        Vector3d torque = new Vector3d(wet.center).sub(center).cross(lift);
        // The submersion ratio is capped at 1; with volume 2, mass 4 and 0.05 s, the damping is 1
        // - e^-0.05 ≈ 0.049.
        double damping = 1.0 - Math.exp(-2.0 * Math.min(1.0, wet.volume / mass) * seconds);
        // The drag takes away that fraction of mass times the relative velocity and is added to
        // the lift.
        return new Impulse(new Vector3d(lift).fma(-mass * damping, relative), torque);
    }

    private ShipBuoyancy() {
    }
}
