/*
 * Pure rules that say what a generated block of a given kind becomes on a planet, given its
 * environment and its equilibrium temperature in kelvin. climate applies only melting. terrain
 * applies the full rule set in a fixed order, where the first match wins.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;

/** Pure material policy for adapting generated terrain to a planet's environment. */
public final class EnvironmentMaterials {
    public enum Kind { OTHER, SOIL, ROCK, WATER_SOURCE, WATER_FLOWING, ICE, PACKED_ICE, SNOW, SNOW_BLOCK, BUSH, TREE }
    public enum Change { KEEP, AIR, WATER, ICE, LAVA, GRAVEL, SANDSTONE, STONE, SMOOTH_BASALT, BASALT, RED_SANDSTONE, TERRACOTTA, CALCITE, DIORITE, SNOW_BLOCK }

    /** Environment-wide phase transition: melting temperatures turn ice and snow into water or air. */
    public static Change climate(Kind kind, double equilibriumK) {
        if (!StellarClimate.melts(equilibriumK)) return Change.KEEP;
        return switch (kind) {
            case ICE, PACKED_ICE, SNOW_BLOCK -> Change.WATER;
            case SNOW -> Change.AIR;
            default -> Change.KEEP;
        };
    }

    public static Change terrain(Kind kind, PlanetEnvironment env, double equilibriumK) {
        // Airless rules come first and apply even to an original environment: plants vanish and
        // soil turns to gravel.
        if (env.airless() && (kind == Kind.BUSH || kind == Kind.TREE)) return Change.AIR;
        if (env.airless() && kind == Kind.SOIL) return Change.GRAVEL;
        if (env.original()) return Change.KEEP;
        // Hostile means below 235 K, above 340 K or pressure under 0.08. For example, 300 K at
        // pressure 0.05 is hostile, so a bush becomes AIR and temperate soil becomes GRAVEL.
        boolean hostile = equilibriumK < 235 || equilibriumK > 340 || env.pressure() < .08;
        if (kind == Kind.BUSH && (hostile || env.geology() != PlanetEnvironment.Geology.TEMPERATE)) return Change.AIR;
        if (kind == Kind.TREE && hostile) return Change.AIR;
        // Checked before the melting rule, so ice at 700 K becomes LAVA rather than WATER.
        if (equilibriumK > 650) {
            if (kind == Kind.WATER_SOURCE || kind == Kind.WATER_FLOWING || kind == Kind.ICE || kind == Kind.PACKED_ICE) return Change.LAVA;
            if (kind == Kind.SNOW || kind == Kind.SNOW_BLOCK) return Change.BASALT;
        }
        // Only loose ice and snow layers change here; packed ice and snow blocks are kept unless
        // the temperature is above 650 K.
        if (equilibriumK > 276) {
            if (kind == Kind.ICE) return Change.WATER;
            if (kind == Kind.SNOW) return Change.AIR;
        }
        boolean soil = kind == Kind.SOIL, rock = kind == Kind.ROCK;
        if (!soil && !rock) return Change.KEEP;
        // Soil and rock are rewritten by geology; glacial soil becomes a snow block only below 270
        // K.
        return switch (env.geology()) {
            case TEMPERATE -> hostile && soil ? Change.GRAVEL : Change.KEEP;
            case DESERT -> soil ? Change.SANDSTONE : Change.STONE;
            case BASALT -> soil ? Change.SMOOTH_BASALT : Change.BASALT;
            case RED_ROCK -> soil ? Change.RED_SANDSTONE : Change.TERRACOTTA;
            case CHALK -> soil ? Change.CALCITE : Change.DIORITE;
            case GLACIAL -> soil && equilibriumK < 270 ? Change.SNOW_BLOCK : Change.KEEP;
        };
    }
    private EnvironmentMaterials() {}
}
