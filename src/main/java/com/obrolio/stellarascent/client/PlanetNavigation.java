/*
 * Builds the HUD suffix naming the body the player is looking at, with its distance and radius in
 * blocks. target turns the view direction from scene into system coordinates, scores each living
 * body by how closely it lies along that direction, and keeps the best one within an angular
 * margin. displayRadius and range format the numbers. An empty string means no universe, no player
 * or no body in view.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class PlanetNavigation {
    public static String target() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!ClientUniverse.active() || minecraft.player == null) return "";
        float partial = minecraft.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 observer = ClientUniverse.renderObserver(minecraft.player.getEyePosition(partial), partial);
        Vec3 look = FreeFlightCamera.active(minecraft.player) ? FreeFlightCamera.direction()
                : minecraft.player.getViewVector(partial);
        // The conjugate of cosmicToScene maps the scene look vector back into the system space
        // where body positions live.
        Vec3 forward = UniverseTravel.rotate(
                ClientUniverse.cosmicToScene(partial).conjugate(), look)
                .normalize();
        List<UniverseCatalog.BodySpec> bodies = ClientUniverse.catalog()
                .system(ClientUniverse.system()).bodies();
        int bestBody = -1; double bestAlignment = 0D, bodyBlocks = 0D;
        for (int i = 0; i < bodies.size(); i++) {
            if (!ImpactRuntime.alive(ClientUniverse.system(), i)) continue;
            Vec3 to = ClientUniverse.body(i).subtract(observer);
            double length = to.length();
            // A body exactly at the observer has no direction and is skipped.
            if (length == 0D) continue;
            double alignment = to.scale(1D / length).dot(forward);
            double radiusAU = ImpactRuntime.radius(ClientUniverse.system(), i,
                    bodies.get(i).radiusBlocks()) / 4.508364648312666E06;
            // The radius is divided by a fixed constant before this. The accepted cone half-angle
            // is the larger of 3° and atan2(√3·radius, distance); e.g. when √3·radius equals the
            // distance, the cone is 45°.
            double margin = Math.max(Math.toRadians(3D),
                    Math.atan2(radiusAU * Math.sqrt(3D), length));
            // bestAlignment starts at 0, so bodies more than 90° off never win; on equal alignment
            // the earlier index is kept.
            if (alignment >= Math.cos(margin) && alignment > bestAlignment) {
                bestBody = i; bestAlignment = alignment; bodyBlocks = length * ClientUniverse.blocksPerAU();
            }
        }
        if (bestBody < 0) return "";
        UniverseCatalog.BodySpec body = bodies.get(bestBody);
        double radiusBlocks = displayRadius(
                ImpactRuntime.radius(ClientUniverse.system(), bestBody, body.radiusBlocks()),
                ClientHugeWorld.enabled());
        return " | " + body.name() + " · core " + range(bodyBlocks)
                + " · radius " + range(radiusBlocks);
    }

    static double displayRadius(double compactRadiusBlocks, boolean hugeGeometry) {
        // With huge geometry the compact radius is converted through WorldScale.HUGE and rounded
        // up to whole blocks.
        return hugeGeometry ? Math.ceil(WorldScale.HUGE.fromCompactBlocks(compactRadiusBlocks))
                : compactRadiusBlocks;
    }

    private static String range(double value) {
        // Values of a billion or more print with two significant digits, e.g. 1.5e9 becomes
        // "1.5e+09 blocks"; smaller values get grouping separators, e.g. "12,345 blocks".
        return value >= 1_000_000_000D ? String.format(Locale.ROOT, "%.2g blocks", value)
                : String.format(Locale.ROOT, "%,.0f blocks", value);
    }

    private PlanetNavigation() {}
}
