/*
 * Records and shows an atmosphere scan. write stores surface air density and atmosphere thickness
 * in a tag, using the radius-aware model overloads for huge bodies. traits turns that tag back
 * into tooltip rows with hover help. The added-air row appears when an AtmosphereAir string parses
 * as an integer, and the breathing row also needs AirToBreathable to parse.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

public final class AtmosphereSurvey {
    public static void write(CompoundTag nbt, PlanetEnvironment profile,
                             double gravity, double temperature,
                             double radius, boolean huge) {
        // Density is taken at altitude 0, which is sea level; huge bodies call the overload that
        // also takes the radius.
        double density = huge
                ? AtmosphereModel.density(profile, gravity, temperature, 0, radius)
                : AtmosphereModel.density(profile, gravity, temperature, 0);
        // Small bodies take thickness from the profile alone, without gravity, temperature or
        // radius.
        double thickness = huge
                ? AtmosphereModel.outerAltitude(profile, gravity, temperature, radius)
                : AtmosphereModel.outerAltitude(profile);
        nbt.putDouble("AirDensity", density);
        nbt.putDouble("AtmosphereThickness", thickness);
    }

    public static List<Component> traits(CompoundTag nbt) {
        // A tag missing either scan value yields no rows at all.
        if (!nbt.contains("AirDensity") || !nbt.contains("AtmosphereThickness")) {
            return List.of();
        }
        // Density is stored as a fraction and shown as a percentage, so 0.453 displays as 45.3%;
        // Locale.ROOT keeps the decimal point and grouping the same for every locale.
        var result = new ArrayList<Component>(List.of(
                row(String.format(Locale.ROOT,
                                "Surface air density: %.1f%% of Aster",
                                nbt.getDouble("AirDensity") * 100),
                        "Relative to Aster's sea-level air. In still air, propeller "
                                + "thrust scales with this density. Thin air also weakens "
                                + "sail lift and drag; the planet's gravity still determines "
                                + "how much lift you need. Rocket thrusters work in vacuum."),
                row(String.format(Locale.ROOT,
                                "Atmosphere thickness: %,.0f blocks",
                                nbt.getDouble("AtmosphereThickness")),
                        "Height above sea level at the outer edge of the fading exosphere, "
                                + "at scan time. Air thins continuously with altitude: "
                                + "propellers can lose useful lift well below this height. "
                                + "Airless worlds have zero atmospheric thickness.")));
        // Air amounts are decimal strings parsed as BigInteger, which accepts counts beyond long
        // range.
        if (nbt.contains("AtmosphereAir")) {
            // If AtmosphereAir fails to parse, neither air row is added; if only AirToBreathable
            // fails, the added-air row is already in the list and stays.
            try {
                var added = new BigInteger(nbt.getString("AtmosphereAir"));
                result.add(row(String.format(Locale.ROOT,
                                "Atmosphere air added: %,d units", added),
                        "Permanent net air inventory after surface releases and atmospheric "
                                + "collection. One unit is the same amount of air fluid stored by "
                                + "oxygen equipment. This amount persists across unloaded time "
                                + "and world saves."));
                result.add(row(String.format(Locale.ROOT,
                                "Air still needed for breathing: %,d units",
                                new BigInteger(nbt.getString("AirToBreathable"))),
                        "Additional air needed to reach breathable density at sea level. "
                                + "The required inventory scales with surface area and gravity. "
                                + "Higher terrain needs more air."));
            } catch (NumberFormatException ignored) {
            }
        }
        // Returns an unmodifiable copy of the rows.
        return List.copyOf(result);
    }

    /**
     * A plain label whose help text is shown in a SHOW_TEXT hover event, with no colour.
     */
    private static Component row(String label, String help) {
        return Component.literal(label).withStyle(style -> style.withHoverEvent(
                new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(help))));
    }

    private AtmosphereSurvey() {
    }
}
