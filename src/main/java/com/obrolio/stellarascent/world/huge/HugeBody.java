/*
 * Holds a body's catalog recipe together with the world scale and derives its huge-mode sizes from
 * them. The radius is converted from compact blocks through the scale, then rounded up for the
 * half extent, and doubled for the terrain width and the cube surface. Stars get a copy of their
 * recipe with the radius taken at a given time.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseCatalog;

/**
 * Immutable huge-mode parameters of one body, measured in blocks.
 */
public record HugeBody(UniverseCatalog.BodySpec recipe, WorldScale scale) {
    /**
     * Rejects null parts and any radius that is NaN, infinite, zero or negative, so every derived
     * size is positive.
     */
    public HugeBody {
        if (recipe == null || scale == null || !Double.isFinite(recipe.radiusBlocks())
                || recipe.radiusBlocks() <= 0) {
            throw new IllegalArgumentException("Body recipe and units required");
        }
    }

    public double radius() {
        return scale.fromCompactBlocks(recipe.radiusBlocks());
    }

    /** Stars use their surface radius at the given time; other bodies their recipe radius. */
    public static HugeBody terrain(UniverseCatalog.BodySpec recipe, WorldScale scale) {
        return terrain(recipe, scale, 0);
    }

    public static HugeBody terrain(UniverseCatalog.BodySpec recipe, WorldScale scale, double seconds) {
        // Non-star recipes are used unchanged, whatever the time.
        if (recipe.kind() != UniverseCatalog.Kind.STAR) return new HugeBody(recipe, scale);
        double radius = StellarSurface.radiusBlocks(recipe, seconds);
        // Copies every recipe field but the radius, which is replaced by the star's radius at that
        // time.
        var shell = new UniverseCatalog.BodySpec(recipe.id(), recipe.name(), recipe.kind(),
                recipe.parent(), recipe.mass(), radius, recipe.orbitAU(), recipe.inclination(),
                recipe.phase(), recipe.terrainSeed(), recipe.ascendingNode());
        return new HugeBody(shell, scale);
    }

    public double radiusAU() {
        return radius() / scale.blocksPerAU();
    }
    public double orbitBlocks() {
        return recipe.orbitAU() * scale.blocksPerAU();
    }
    /** Radius rounded up to whole blocks. */
    public long halfExtent() {
        // Rounds up, so a radius of 1000.2 gives 1001.
        return (long) Math.ceil(radius());
    }
    /** Full terrain width in blocks. */
    public long terrainDiameter() {
        // Throws ArithmeticException instead of wrapping if doubling the half extent overflows a
        // long.
        return Math.multiplyExact(2L, halfExtent());
    }
    public CubeSurface surface(long globalBodyId) {
        return new CubeSurface(globalBodyId, halfExtent());
    }
    public double blockScale() {
        return 1.0;
    }
}
