/*
 * Draws auroral curtains over the poles of planets in the current system as one additive quad
 * batch per frame. present decides from a seed-derived random value and the atmospheric pressure
 * whether a body has an aurora. render walks every body after index 0 and skips those without an
 * aurora, those not alive and those too far away. For each pole the camera is above, it builds
 * ring quads in the body's rotating frame, moves them into scene space and pushes them onto a
 * fixed-radius sphere around the camera, so depth testing is off. The finally block restores the
 * GL state changed at the start.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.DebrisShape;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaterniond;

/** Direct, one-batch high-latitude aurora. */
public final class PlanetAurora {
    /**
     * Counts the frames in which at least one aurora vertex was drawn; in this file it is only
     * read by the capture check after the draw.
     */
    static long curtains;

    /**
     * A body qualifies only when pressure exceeds 0.08 and the random draw is below 0.40; e.g.
     * pressure 0.5 with a draw of 0.3 qualifies, but the same draw at pressure 0.05 does not. The
     * seed is XORed with a fixed mask, so the draw uses a value other than the raw seed.
     */
    public static boolean present(long seed, double pressure) {
        return pressure > 0.08 && DebrisShape.random(seed ^ 0x415552_4f5241L) < 0.40;
    }

    public static void render(RenderLevelStageEvent event, float ticks) {
        // Nothing is drawn while the camera is inside a fluid or another fog medium.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return;
        UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(ClientUniverse.system());
        Vec3 camera = ClientUniverse.renderObserver(event.getCamera().getPosition(), ticks);
        Quaterniond orientation = ClientUniverse.cosmicToScene(ticks);
        double time = StellarRenderClock.presentationTime();
        // Depth test and depth writes are off because vertices sit on a 119-unit sphere around the
        // camera, not at their true distance; culling is off so curtains show from both sides.
        RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
        RenderSystem.enableBlend(); SkyBlend.additive(); RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // The current fog bounds are saved for the finally block; pushing both to Float.MAX_VALUE
        // keeps fog from dimming the curtains.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F); float fog = RenderSystem.getShaderFogStart(), end = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE); RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        try {
            // quads is incremented once per vertex, so it only serves as a nonzero check for
            // whether anything was added.
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR); int quads = 0;
            // Index 0 is skipped here because its position is used below as the sun.
            for (int i = 1; i < system.bodies().size(); i++) {
                UniverseCatalog.BodySpec body = system.bodies().get(i); PlanetEnvironment env = PlanetEnvironment.of(body);
                if (!present(env.seed(), TerraformAtmospheres.pressure(env)) || !ImpactRuntime.alive(system.id(), i)) continue;
                double radius = StellarSizes.radiusAU(body, ClientHugeWorld.enabled()); Vec3 center = ClientUniverse.body(i);
                // Culls bodies farther than 100 radii from the camera, by comparing squared
                // distance with radius² × 10000.
                if (center.distanceToSqr(camera) > radius * radius * 10000D) continue;
                Quaterniond bodyOrientation = HugeBodyRotations.orientation(system, i, ClientUniverse.renderTick());
                // The camera offset and the sun direction are rotated into the body frame with the
                // conjugate orientation, so the pole tests become plain y checks; copies are made
                // because JOML's conjugate changes the quaternion in place.
                Vec3 cameraLocal = UniverseTravel.rotate(new Quaterniond(bodyOrientation).conjugate(), camera.subtract(center));
                Vec3 sunLocal = UniverseTravel.rotate(new Quaterniond(bodyOrientation).conjugate(), ClientUniverse.body(0).subtract(center)).normalize();
                // A per-body phase from the seed shifts the ripple waves so different planets
                // don't move in step.
                double phase = DebrisShape.random(env.seed() ^ 0x47L) * Math.PI * 2;
                for (int pole : new int[]{-1, 1}) {
                    // A pole is drawn only when the camera's local height on that side is at least
                    // 0.85 radius and daylight there is nearly gone; darkness later scales alpha,
                    // and below 0.01 the pole is skipped.
                    if (pole * cameraLocal.y < radius * 0.85) continue; double darkness = 1D - AtmosphereModel.daylight(pole * sunLocal.y); if (darkness < 0.01) continue;
                    // 2 rings × 96 longitude steps × 3 height bands gives 576 quads, or 2304
                    // vertices, per pole.
                    for (int ring = 0; ring < 2; ring++) for (int lon = 0; lon < 96; lon++) for (int alt = 0; alt < 3; alt++) for (int corner = 0; corner < 4; corner++) {
                        // Corners 1 and 2 take the next longitude step and corners 2 and 3 take
                        // the next band, which winds each quad as (lon,low), (lon+1,low),
                        // (lon+1,high), (lon,high).
                        double longitude = Math.PI * 2 * (lon + (corner == 1 || corner == 2 ? 1 : 0)) / 96D; double height = (alt + (corner >= 2 ? 1 : 0)) / 3D;
                        double ripple = Math.sin(longitude * 5 + phase + time * .12) + .35 * Math.sin(longitude * 11 - time * .17);
                        // Ring radius is 0.35 or 0.53 planet radii, plus a ripple of at most
                        // ±0.047. The top of the curtain reaches 0.020 to 0.038 radii above the
                        // surface.
                        double rr = radius * (.35 + ring * .18 + .035 * ripple); double y = radius * (.004 + height * (.025 + .009 * Math.sin(longitude * 3 + phase + time * .09)));
                        Vec3 local = new Vec3(rr * Math.cos(longitude), pole * (radius + y), rr * Math.sin(longitude));
                        // Path is body frame, then system space, then camera-relative, then scene
                        // rotation; the direction is then rescaled to 119 so distance no longer
                        // matters.
                        Vec3 scene = UniverseTravel.rotate(orientation, center.add(UniverseTravel.rotate(bodyOrientation, local)).subtract(camera)); Vec3 unit = OrbitalField.unit(scene).scale(119D);
                        // sin(π·height) is 0 at the bottom and top edges and 1 at mid-curtain, so
                        // the edges fade; the second factor varies brightness from 0.3 to 1.0
                        // along longitude over time.
                        double curtain = Math.sin(Math.PI * height) * (.65 + .35 * Math.sin(longitude * 9 + phase + time * .2));
                        // Peak alpha is 85. Colour runs from (50,235,150) at the base to
                        // (175,105,250) at the top.
                        int alpha = (int) (85D * darkness * curtain); int red = (int) (50 + 125 * height), green = (int) (235 - 130 * height), blue = (int) (150 + 100 * height);
                        UniverseRenderer.vertex(buffer, event.getModelViewMatrix(), unit).setColor(red, green, blue, alpha); quads++;
                    }
                }
            }
            // An empty builder still goes through build() in the else branch, which finishes it
            // without drawing.
            if (quads > 0) {
                ++curtains; BufferUploader.drawWithShader(buffer.buildOrThrow());
                // When the JVM property stellarascent.hugeClientAurora is true, the 120th drawn
                // frame takes a screenshot and logs the camera state; because curtains keeps
                // counting past 120, this happens once.
                if (Boolean.getBoolean("stellarascent.hugeClientAurora") && curtains == 120L) {
                    Minecraft minecraft = Minecraft.getInstance();
                    Screenshot.grab(minecraft.gameDirectory, "dev259-aurora-immediate.png", minecraft.getMainRenderTarget(), message -> {});
                    StellarAscent.LOGGER.info(
                            "AURORA CAMERA: observer={} view={} forward={} rotation={} pitch={} yaw={}",
                            camera, orientation, StellarTelescope.forward(event), event.getCamera().rotation(),
                            minecraft.player.getXRot(), minecraft.player.getYRot());
                }
            } else buffer.build();
        } finally { RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); RenderSystem.enableCull(); RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.setShaderFogStart(fog); RenderSystem.setShaderFogEnd(end); }
    }

    private PlanetAurora() {}
}
