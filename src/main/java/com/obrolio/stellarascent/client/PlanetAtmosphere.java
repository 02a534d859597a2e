/*
 * Samples the atmosphere around the camera and draws a sky dome from that sample. sample keeps a
 * one-entry cache keyed on frame, universe state, camera and partial tick, and fills it through
 * sampleUncached. sampleUncached picks a body, either the current planet or the alive body with
 * the densest air during transit, and derives density, local up, sun direction, star color and
 * sunlight from it. render skips drawing under fluid, blindness or darkness, saves and changes
 * render state, and draws either the shader dome (once shader has been called) or the CPU-colored
 * legacy dome before restoring state. validate draws both domes offscreen and compares their
 * pixels.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;

/** Renders an atmospheric sky dome and samples the air around the camera. */
public final class PlanetAtmosphere {
    /**
     * density is the physical value that pressure reports, while visualDensity drives the sky
     * colors and starVisibility; sunUp is the dot product of up and sun, and sunlight scales the
     * dome's brightness.
     */
    public record Air(PlanetEnvironment profile, double density, double sunUp,
                      Vec3 up, Vec3 sun, int color, double sunlight, double visualDensity) {
        /** Uses the physical density as the visual density. */
        public Air(PlanetEnvironment profile, double density, double sunUp,
                      Vec3 up, Vec3 sun, int color, double sunlight) {
            this(profile, density, sunUp, up, sun, color, sunlight, density);
        }

        public double starVisibility() {
            // Penetration rises from 0 toward 1 with optical density, so with no air
            // starVisibility is 1, and with thick air, full daylight and sunlight 1 it falls to 1
            // - 0.995 = 0.005.
            double penetration = 1.0 - Math.exp(-AtmosphereModel.opticalDensity(visualDensity) * 2.0);
            return 1.0 - 0.995 * penetration * AtmosphereModel.daylight(sunUp) * sunlight;
        }
    }

    /**
     * 32 longitude steps times 12 latitude bands times 4 corners gives 1536 vertices, four for
     * each quad.
     */
    private static final Vec3[] SKY_DIRECTIONS = directions();
    /**
     * Stays null until shader is called; while it is null, render falls back to drawLegacyDome.
     */
    private static ShaderInstance skyShader;
    /**
     * Built on the first drawDome call and then reused, because its positions depend only on
     * SKY_DIRECTIONS and all coloring happens in the shader.
     */
    private static VertexBuffer dome;

    static void shader(ShaderInstance value) {
        skyShader = value;
    }

    private static void drawDome(Matrix4f model, Matrix4f projection, Air air, float overcast) {
        if (dome == null) {
            BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            for (Vec3 d : SKY_DIRECTIONS) {
                b.addVertex((float) (d.x * 120), (float) (d.y * 120), (float) (d.z * 120));
            }
            dome = new VertexBuffer(VertexBuffer.Usage.STATIC);
            dome.bind();
            dome.upload(b.buildOrThrow());
            VertexBuffer.unbind();
        }
        // Dust amount per geology, sent as the fourth AirParameters component.
        double dust = switch (air.profile.geology()) {
            case DESERT, RED_ROCK -> 0.65;
            case BASALT -> 0.3;
            default -> 0.05;
        };
        // Smoothstep over sunUp from -0.2 to 0: sunUp -0.1 gives 0.5, then 0.25 * (3 - 1) = 0.5;
        // sunUp -0.15 gives 0.25, then 0.0625 * 2.5 = 0.15625.
        double dusk = Math.clamp((air.sunUp + 0.2) / 0.2, 0, 1);
        dusk = dusk * dusk * (3 - 2 * dusk);
        double day = AtmosphereModel.daylight(air.sunUp);
        // Components are optical density, daylight, a twilight term that only grows when daylight
        // is low and dusk is high, and dust.
        skyShader.safeGetUniform("AirParameters")
                .set((float) AtmosphereModel.opticalDensity(air.visualDensity), (float) day,
                        (float) ((1 - day) * dusk * AtmosphereModel.opticalDensity(air.visualDensity)), (float) dust);
        skyShader.safeGetUniform("SkyUp").set((float) air.up.x, (float) air.up.y, (float) air.up.z);
        skyShader.safeGetUniform("SkySun").set((float) air.sun.x, (float) air.sun.y, (float) air.sun.z);
        // Unpacks 0xRRGGBB into 0..1 channels; for example 0xFFE8C8 becomes 1.0, about 0.91 and
        // about 0.78.
        skyShader.safeGetUniform("StarColor").set(((air.color >> 16) & 0xFF) / 255f, ((air.color >> 8) & 0xFF) / 255f,
                (air.color & 0xFF) / 255f);
        skyShader.safeGetUniform("Weather").set(overcast, (float) air.sunlight);
        RenderSystem.setShader(() -> skyShader);
        dome.bind();
        dome.drawWithShader(model, projection, skyShader);
        VertexBuffer.unbind();
    }

    /**
     * Longitude runs a full turn in 32 steps, and latitude runs from -pi/2 to pi/2 in 12 bands of
     * 15 degrees. The corner order (0,0), (1,0), (1,1), (0,1) walks each cell's outline as one
     * quad, and every vector has unit length.
     */
    private static Vec3[] directions() {
        Vec3[] result = new Vec3[32 * 12 * 4];
        int n = 0;
        int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 32; x++) {
                for (int[] corner : corners) {
                    double longitude = (x + corner[0]) * Math.PI * 2 / 32;
                    double latitude = -Math.PI / 2 + (y + corner[1]) * Math.PI / 12;
                    result[n++] = new Vec3(
                            Math.cos(latitude) * Math.cos(longitude),
                            Math.sin(latitude),
                            Math.cos(latitude) * Math.sin(longitude));
                }
            }
        }
        return result;
    }

    /**
     * Holds every input that changes a sample; record equality compares each component, so any
     * change in frame, body, time, camera or partial forces a fresh sample.
     */
    private record AirKey(long frame, Object catalog, Object context, int system, int planet, double time,
                          Vec3 camera, float partial) {}

    /**
     * There is a single entry, so alternating calls with different cameras or partials recompute
     * each time. A null result is cached as well.
     */
    private static AirKey sampledKey;
    private static Air sampledAir;

    public static Air sample(Vec3 camera, float partial) {
        if (!ClientUniverse.active()) {
            return null;
        }
        AirKey key = new AirKey(StellarRenderClock.frameId(), ClientUniverse.catalog(), ClientUniverse.remote(),
                ClientUniverse.system(), ClientUniverse.planet(), ClientUniverse.simulationTime(), camera, partial);
        if (key.equals(sampledKey)) {
            return sampledAir;
        }
        Air air = sampleUncached(camera, partial);
        sampledKey = key;
        sampledAir = air;
        return air;
    }

    private static Air sampleUncached(Vec3 camera, float partial) {
        // Gives no air when body 0 of the current system is not alive according to ImpactRuntime.
        if (!ClientUniverse.active() || !ImpactRuntime.alive(ClientUniverse.system(), 0)) {
            return null;
        }
        UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(ClientUniverse.system());
        Vec3 observer = ClientUniverse.renderObserver(camera, partial);
        Quaterniond view = ClientUniverse.cosmicToScene(partial);
        int index = UniverseRegistry.entry(ClientUniverse.planet()).body();
        // NaN means no physical density was found yet; only the transit branch fills it.
        double physicalDensity = Double.NaN;
        Vec3 local;
        double altitude;
        // In transit the loop scans every alive body except body 0 and tracks the strongest
        // physical density and the strongest visual density separately.
        if (ClientUniverse.transit()) {
            index = -1;
            double strongest = 0.0;
            double strongestVisual = 0.0;
            int physicalIndex = -1;
            int visualIndex = -1;
            for (int i = 1; i < system.bodies().size(); i++) {
                if (!ImpactRuntime.alive(system.id(), i)) {
                    continue;
                }
                UniverseCatalog.BodySpec spec = system.bodies().get(i);
                // Without huge worlds, offsets are expressed at a 192-block radius: a body of
                // radius 384 gets scale 2, so the offset is halved to match radius() returning
                // 192.
                double scale = ClientHugeWorld.enabled() ? 1.0
                        : ImpactRuntime.radius(system.id(), i, spec.radiusBlocks()) / 192.0;
                Vec3 offset = observer.subtract(ClientUniverse.body(i)).scale(ClientUniverse.blocksPerAU() / scale);
                // The conjugate orientation turns the offset from cosmic axes into the body's own
                // axes, where its cube faces are axis-aligned.
                offset = UniverseTravel.rotate(HugeBodyRotations.orientation(system, i,
                        ClientUniverse.renderTick()).conjugate(), offset);
                // The largest absolute coordinate minus the half extent is the height above the
                // cube's faces.
                double height = max(offset) - radius(spec);
                double d = density(system, spec, i, height);
                if (d > strongest) {
                    strongest = d;
                    physicalIndex = i;
                }
                double optical = visualDensity(system, spec, i, offset);
                if (optical > strongestVisual) {
                    strongestVisual = optical;
                    visualIndex = i;
                }
            }
            // The body with the densest visual air wins, but physicalDensity keeps the strongest
            // physical value, which may come from a different body.
            index = visualIndex >= 0 ? visualIndex : physicalIndex;
            physicalDensity = strongest;
            // Null when no alive body had positive density by either measure.
            if (index < 0) return null;
            UniverseCatalog.BodySpec spec = system.bodies().get(index);
            // Recomputes the observer position for the chosen body with the same scaling as the
            // loop, written here as a multiply by 192 / radius.
            local = UniverseTravel.rotate(
                    HugeBodyRotations.orientation(system, index, ClientUniverse.renderTick()).conjugate(),
                    observer.subtract(ClientUniverse.body(index)).scale(ClientUniverse.blocksPerAU()
                            * (ClientHugeWorld.enabled() ? 1.0 : 192.0 / ImpactRuntime.radius(
                            system.id(), index, spec.radiusBlocks()))));
            altitude = max(local) - radius(spec);
        } else {
            // Stars get no atmosphere sample.
            if (system.bodies().get(index).kind() == UniverseCatalog.Kind.STAR) {
                return null;
            }
            local = ClientUniverse.sceneLocal(camera, partial);
            altitude = max(local) - radius(system.bodies().get(index));
        }
        UniverseCatalog.BodySpec spec = system.bodies().get(index);
        PlanetEnvironment profile = PlanetEnvironment.of(spec);
        double density = Double.isNaN(physicalDensity) ? density(system, spec, index, altitude) : physicalDensity;
        // Air thinner than 1e-5 counts as none.
        if (density < 1e-5) return null;
        // Up is the opposite of the gravity of the cube face the observer is over, so it is always
        // an axis-aligned unit vector in body axes.
        PhysicalCube.Face face = PhysicalCube.faceLocal(local.x, local.y, local.z);
        Vec3 up = Vec3.atLowerCornerOf(face.gravity().getOpposite().getNormal());
        // The body's orientation turns up into cosmic axes, then view turns it into scene axes,
        // the same space as the sun vector.
        up = UniverseTravel.rotate(view, UniverseTravel.rotate(
                HugeBodyRotations.orientation(system, index, ClientUniverse.renderTick()), up));
        // Unit direction from the observer to body 0, in scene axes.
        Vec3 sun = OrbitalField.unit(UniverseTravel.rotate(view, ClientUniverse.body(0).subtract(observer)));
        return new Air(profile, density, up.dot(sun), up, sun,
                StellarClimate.stellarColor(system.bodies().getFirst()),
                ClientStellarLight.sunlight(observer, index),
                visualDensity(system, spec, index, local));
    }

    /** Draws the sky dome and returns the sampled air, or null when nothing was drawn. */
    public static Air render(RenderLevelStageEvent event, float partial) {
        // Uses the per-frame cache, so later calls with the same camera and partial reuse this
        // sample.
        Air air = sample(event.getCamera().getPosition(), partial);
        if (air == null || air.visualDensity < 1e-5) {
            return null;
        }
        // Nothing is drawn while the camera is inside any fluid or fog type.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) {
            return null;
        }
        if (event.getCamera().getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS)
                || living.hasEffect(MobEffects.DARKNESS))) {
            return null;
        }
        // Depth testing and depth writes are off so the dome neither gets hidden by nor hides
        // other geometry, and culling is off so its quads show whichever way they wind.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // Fog is pushed out while the dome is drawn and restored afterwards.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        // The model-view stack is set to identity because drawDome and drawLegacyDome take the
        // event's matrices directly.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        // The finally block restores stack, cull, depth and fog even if weather sampling or
        // drawing throws.
        try {
            var weather = PlanetWeatherRenderer.sample(event.getCamera().getPosition(), partial);
            // Overcast is rain * 0.55 + thunder * 0.25, so full rain and full thunder give 0.8.
            float overcast = weather == null ? 0f
                    : (float) (weather.weather().rain() * 0.55 + weather.weather().thunder() * 0.25);
            if (skyShader != null) {
                drawDome(event.getModelViewMatrix(), event.getProjectionMatrix(), air, overcast);
            } else {
                drawLegacyDome(event.getModelViewMatrix(), event.getProjectionMatrix(), air, overcast);
            }
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
        }
        return air;
    }

    /**
     * Chebyshev length: (3, -5, 2) gives 5.
     */
    private static double max(Vec3 v) {
        return Math.max(Math.abs(v.x), Math.max(Math.abs(v.y), Math.abs(v.z)));
    }

    /** Physical atmosphere density at the given altitude above the body. */
    private static double density(UniverseCatalog.SystemSpec system, UniverseCatalog.BodySpec spec,
                                  int body, double altitude) {
        PlanetEnvironment profile = PlanetEnvironment.of(spec);
        // Temperature depends on the distance between this body and body 0, which supplies the
        // star passed to StellarClimate.
        double temperature = StellarClimate.temperature(profile, system.bodies().getFirst(),
                ClientUniverse.body(body).distanceTo(ClientUniverse.body(0)));
        // Only the huge-world variant also passes the body's half extent.
        return ClientHugeWorld.enabled()
                ? AtmosphereModel.density(profile, StellarClimate.gravity(spec), temperature, altitude,
                radius(spec))
                : AtmosphereModel.density(profile, StellarClimate.gravity(spec), temperature, altitude);
    }

    /** Visual density at the distance from the planet's cube hull. */
    private static double visualDensity(UniverseCatalog.SystemSpec system, UniverseCatalog.BodySpec spec,
                                        int body, Vec3 local) {
        double r = radius(spec);
        // Distance from the point to a cube of half extent r: with r 192 and local (200, 0, 250),
        // the gaps are 8, 0 and 58, giving about 58.5. Any point inside the cube gives 0.
        double x = Math.max(0.0, Math.abs(local.x) - r);
        double y = Math.max(0.0, Math.abs(local.y) - r);
        double z = Math.max(0.0, Math.abs(local.z) - r);
        double altitude = Math.sqrt(x * x + y * y + z * z);
        PlanetEnvironment profile = PlanetEnvironment.of(spec);
        double temperature = StellarClimate.temperature(profile, system.bodies().getFirst(),
                ClientUniverse.body(body).distanceTo(ClientUniverse.body(0)));
        // With huge worlds, visual density comes from AtmosphereAppearance instead of the physical
        // model used by density.
        return ClientHugeWorld.enabled()
                ? AtmosphereAppearance.density(profile, StellarClimate.gravity(spec), temperature, altitude, r)
                : AtmosphereModel.density(profile, StellarClimate.gravity(spec), temperature, altitude);
    }

    /** Physical air density at the given position, or 0 when there is no atmosphere. */
    public static double pressure(Vec3 position) {
        // Partial 1.0 is part of the cache key, so a render sample taken with another partial in
        // the same frame is not reused.
        Air air = sample(position, 1.0f);
        return air == null ? 0.0 : air.density;
    }

    private static double radius(UniverseCatalog.BodySpec spec) {
        // Half extent of the huge terrain when huge worlds are on, otherwise a fixed 192.
        return ClientHugeWorld.enabled()
                ? HugeBody.terrain(spec, WorldScale.HUGE).halfExtent() : 192.0;
    }

    /**
     * Colors each vertex on the CPU with AtmosphereModel.sky, blends it toward a dimmed gray by
     * overcast and scales the result by sunlight.
     */
    private static void drawLegacyDome(Matrix4f model, Matrix4f projection, Air air, float overcast) {
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Vec3 d : SKY_DIRECTIONS) {
            AtmosphereModel.Color c = AtmosphereModel.sky(air.profile,
                    AtmosphereModel.opticalDensity(air.visualDensity), air.sunUp,
                    d.dot(air.up), d.dot(air.sun), air.color);
            float eclipse = (float) air.sunlight;
            // Luminance weights 0.21, 0.72 and 0.07, darkened by 0.65; at overcast 0.7 each
            // channel is 30% sky color and 70% gray.
            float gray = (c.red() * .21f + c.green() * .72f + c.blue() * .07f) * .65f;
            b.addVertex((float) (d.x * 120), (float) (d.y * 120), (float) (d.z * 120))
                    .setColor((c.red() * (1 - overcast) + gray * overcast) * eclipse,
                            (c.green() * (1 - overcast) + gray * overcast) * eclipse,
                            (c.blue() * (1 - overcast) + gray * overcast) * eclipse,
                            1f);
        }
        // A new dynamic buffer is built for every draw and closed by try-with-resources.
        try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            gpu.bind();
            gpu.upload(b.buildOrThrow());
            gpu.drawWithShader(model, projection, GameRenderer.getPositionColorShader());
            VertexBuffer.unbind();
        }
    }

    /** Compares the sky-dome shader with the CPU vertex-color dome. */
    static void validate() {
        Minecraft mc = Minecraft.getInstance();
        // A 128x128 offscreen target with a depth buffer, shared by both draws of each case.
        TextureTarget target = new TextureTarget(128, 128, true, Minecraft.ON_OSX);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(80), 1, .05f, 512);
        Matrix4f model = new Matrix4f().rotateY(.3f).rotateX(-.2f);
        int cases = 0;
        try {
            // Keeps at most three profiles with different geology; when geology repeats, the first
            // body's profile wins.
            List<PlanetEnvironment> profiles = ClientUniverse.catalog().system(ClientUniverse.system())
                    .bodies().stream().map(PlanetEnvironment::of)
                    .collect(Collectors.toMap(PlanetEnvironment::geology, p -> p, (a, b) -> a))
                    .values().stream().limit(3).toList();
            // Three sun heights, two densities and two overcast values give 12 cases per profile,
            // up to 36 in all.
            for (PlanetEnvironment profile : profiles) for (double sunUp : new double[] {-.3, .05, .8})
                    for (double density : new double[] {.08, 2.0}) for (float overcast : new float[] {0, .7f}) {
                // The sun lies in the x-y plane with height sunUp and x = sqrt(1 - sunUp^2), so it
                // has unit length against up (0, 1, 0).
                Air air = new Air(profile, density, sunUp, new Vec3(0, 1, 0),
                        new Vec3(Math.sqrt(1 - sunUp * sunUp), sunUp, 0), 0xFFE8C8, .73);
                target.setClearColor(0, 0, 0, 1);
                target.clear(Minecraft.ON_OSX);
                target.bindWrite(true);
                RenderSystem.disableDepthTest();
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                RenderSystem.setShaderColor(1, 1, 1, 1);
                drawDome(model, projection, air, overcast);
                // The shader result is captured before the target is cleared and reused for the
                // legacy draw.
                try (NativeImage actual = Screenshot.takeScreenshot(target)) {
                    target.clear(Minecraft.ON_OSX);
                    target.bindWrite(true);
                    drawLegacyDome(model, projection, air, overcast);
                    try (NativeImage expected = Screenshot.takeScreenshot(target)) {
                        double error = 0;
                        int worst = 0;
                        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
                            // Compares the three low bytes of each pixel and leaves out alpha in
                            // the top byte.
                            for (int shift : new int[] {0, 8, 16}) {
                                int difference = Math.abs(((actual.getPixelRGBA(x, y) >> shift) & 0xFF)
                                        - ((expected.getPixelRGBA(x, y) >> shift) & 0xFF));
                                error += difference;
                                worst = Math.max(worst, difference);
                            }
                        }
                        // Fails if any channel differs by more than 3 of 255, or if the mean over
                        // all 49152 channel samples exceeds 0.1.
                        if (worst > 3 || error / (128 * 128 * 3) > .1) {
                            throw new IllegalStateException("Atmosphere GPU differs from CPU reference: max="
                                    + worst + " mean=" + (error / (128 * 128 * 3)));
                        }
                    }
                }
                cases++;
            }
            StellarAscent.LOGGER.info("ATMOSPHERE GPU PARITY PASSED: {} views across geology, day/dusk/night, "
                    + "pressure and overcast match the CPU dome", cases);
        } finally {
            // Frees the offscreen target, rebinds the main render target and turns cull, depth
            // test and depth writes back on.
            target.destroyBuffers();
            mc.getMainRenderTarget().bindWrite(true);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
        }
    }

    /**
     * Only static members; the class is not instantiated.
     */
    private PlanetAtmosphere() {}
}
