/*
 * Draws client-side weather on huge-world planet surfaces and keeps a rain sound playing. Both the
 * tick handler and the render handler first call sample(), which turns the camera position into a
 * weather state and a patch-local position, or returns null where weather does not apply. In the
 * AFTER_SKY stage one cloud quad is drawn with an external shader. In the AFTER_WEATHER stage wind
 * streaks and rain or snow columns are drawn, and sky exposure of columns is cached in shared
 * static state. transmission() repeats the shader's cloud density math on the CPU for callers
 * outside this class.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.CloudPresentation;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class PlanetWeatherRenderer {
    /**
     * Set once validateCloudShader has run, so the GPU self-test runs at most once per session,
     * and only when one of the three system properties is set.
     */
    private static boolean cloudValidated;
    private static PlanetRainSound rainSound;
    /**
     * Assigned from outside through cloudShader(ShaderInstance); while it is null, both cloud
     * drawing and validation are skipped.
     */
    private static ShaderInstance cloudShader;
    public static void cloudShader(ShaderInstance shader) { cloudShader = shader; }

    @SubscribeEvent
    public static void sound(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            if (rainSound != null) mc.getSoundManager().stop(rainSound);
            rainSound = null;
            return;
        }
        Vec3 rainEye = WirelessCameraClient.active() ? WirelessCameraClient.position(1) : mc.player.getEyePosition();
        Sample s = sample(rainEye, 1);
        if (s == null || s.weather.snow() || s.weather.rain() <= 0.02) return;
        if (rainSound == null || rainSound.isStopped()) {
            rainSound = new PlanetRainSound();
            mc.getSoundManager().play(rainSound);
        }
    }

    /**
     * local is the eye in the patch face's coordinates, with y measured from the surface plane at
     * halfExtent rather than from the body centre.
     */
    public record Sample(PlanetWeather.State weather, HugeSurfaceFrame frame, Vector3d local, double kelvin) {}

    public static Sample sample(Vec3 eye, float partial) {
        // Returns null inside the inner sky, off a local huge world, without a frame, and on
        // airless bodies or stars, and every caller treats null as "no weather".
        if (InnerSky.active()) return null;
        if (!ClientHugeWorld.local()) return null;
        HugeSurfaceFrame frame = ClientHugeWorld.frame(partial);
        if (frame == null) return null;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(ClientHugeWorld.active().planet());
        PlanetEnvironment profile = PlanetEnvironment.of(entry.spec());
        if (profile.airless() || entry.spec().kind() == UniverseCatalog.Kind.STAR) return null;
        Vector3d body = frame.sceneToBody(new Vector3d(eye.x, eye.y, eye.z));
        Vector3d local = frame.patch().face().fromBody(body);
        local.y -= frame.patch().surface().halfExtent();
        // Temperature is computed from the system's first listed body and from this body's
        // distance to body 0.
        double kelvin = StellarClimate.temperature(profile, ClientUniverse.catalog().system(entry.system()).bodies().getFirst(), ClientUniverse.body(entry.body()).distanceTo(ClientUniverse.body(0)));
        // Used when there is no native sub-level body: base temperature 0.80 with precipitation
        // allowed.
        double biome = 0.80;
        boolean wet = true;
        Minecraft mc = Minecraft.getInstance();
        ClientSubLevel nativeBody = ClientHugeWorld.body();
        if (nativeBody != null) {
            // Maps the eye into plot space through the inverse render pose so that the biome
            // lookup hits the block under the camera.
            Vector3d plot = nativeBody.renderPose().transformPositionInverse(new Vector3d(eye.x, eye.y, eye.z));
            Biome b = mc.level.getBiome(BlockPos.containing(plot.x, plot.y, plot.z)).value(); biome = b.getBaseTemperature(); wet = b.hasPrecipitation();
        }
        PlanetWeather.State base = PlanetWeather.sample(profile, kelvin, frame.patch().surface().halfExtent(), body.x, body.y, body.z, local.y, biome, wet, ClientUniverse.renderTick());
        // The overrides are layered on the sampled state in order: the early clear-weather window
        // first, then forced strong wind and acid rain while game time is below their end ticks.
        base = PlanetWeather.initialClear(base, mc.level.getGameTime(), ClientUniverse.clearWeatherUntil());
        base = PlanetWeather.forced(base, ClientUniverse.strongWindUntil() > mc.level.getGameTime(), ClientUniverse.acidRainUntil() > mc.level.getGameTime());
        return new Sample(base, frame, local, kelvin);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        long started = RenderWorkMeter.start();
        try {
            renderMeasured(event);
        } finally {
            RenderWorkMeter.end("PlanetWeatherRenderer", started);
        }
    }

    private static void renderMeasured(RenderLevelStageEvent event) {
        if (!cloudValidated && cloudShader != null && (Boolean.getBoolean("stellarascent.hugeClientLivingEcology") || Boolean.getBoolean("stellarascent.hugeClientClouds") || Boolean.getBoolean("stellarascent.hugeClientCamera"))) {
            validateCloudShader();
            cloudValidated = true;
        }
        // AFTER_SKY draws only clouds, and AFTER_WEATHER draws only gusts and rain; every other
        // stage returns here.
        boolean sky = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY;
        if (!sky && event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().getPosition();
        Sample sample = sample(eye, partial);
        // Nothing is drawn while the camera is inside a fluid.
        if (sample == null || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        PlanetWeather.State weather = sample.weather;
        ClientUniverse.renderTick();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so translucent weather quads do not hide one another or
        // later geometry; culling is off so quads show from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog is pushed out to infinity for the weather geometry, and the saved start and end are
        // restored in the finally block.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        // The model-view matrix is reset to identity because the geometry is built
        // camera-relative: rain and gusts pass the event's model-view matrix per vertex, and
        // clouds use StellarTelescope.view.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            PlanetAtmosphere.Air air = PlanetAtmosphere.sample(eye, partial);
            // Without an atmosphere sample, daylight defaults to 0.2. light maps daylight 0 to
            // 0.16 and daylight 1 to 0.94.
            double day = air == null ? 0.2 : AtmosphereModel.daylight(air.sunUp());
            double light = 0.16 + 0.78 * day;
            WeatherBasis basis = new WeatherBasis(sample, eye);
            // In the sky pass depth testing is turned off, so the cloud quad draws over the sky
            // regardless of depth.
            if (sky) RenderSystem.disableDepthTest();
            if (sky && mc.options.getCloudsType() != CloudStatus.OFF && weather.clouds() > 0.02)
                clouds(event, sample, basis, ClientUniverse.simulationTime(), light, day);
            // Gusts need a clear 96-block column above the eye, and rain is drawn only while the
            // eye is below the cloud height.
            if (!sky && weather.gale() > 0.02 && openSky(mc, eye)) gusts(event, sample, eye, mc.level.getGameTime() + partial);
            if (!sky && weather.rain() > 0.02 && sample.local.y < weather.cloudHeight())
                rain(event, sample, eye, basis, mc.level.getGameTime() + partial, light);
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    // Renders test patterns through the cloud shader and checks coverage across mesh LOD, bounded opacity and night fade.
    private static void validateCloudShader() {
        // reference holds the 64x64 low-byte values from the single-quad pass, which the 8x8-grid
        // pass must match within 1.
        Minecraft mc = Minecraft.getInstance(); TextureTarget output = new TextureTarget(64, 64, true, Minecraft.ON_OSX); int[] reference = new int[4096]; int covered = 0; try {
            // A fixed cover and seed make the shader output reproducible by the CPU noise below.
            cloudShader.safeGetUniform("CloudCover").set(0.65F); cloudShader.safeGetUniform("CloudSeed").set(123F);
            for (int grid : new int[]{1, 8}) {
                output.setClearColor(0, 0, 0, 0); output.clear(Minecraft.ON_OSX); output.bindWrite(true); RenderSystem.disableDepthTest(); RenderSystem.disableCull(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.setShaderColor(1, 1, 1, 1);
                BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                // Each cell spans its share of clip space -1..1 and of UV 0..8, with a vertex
                // alpha of 0.4, so both grids cover the same UV field.
                for (int x = 0; x < grid; x++) for (int y = 0; y < grid; y++) for (int[] corner : new int[][]{{0,0},{1,0},{1,1},{0,1}}) { float u=(float)(x+corner[0])/grid, v=(float)(y+corner[1])/grid; b.addVertex(u*2-1,v*2-1,0).setUv(u*8,v*8).setColor(1,1,1,.4F); }
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) { gpu.bind(); gpu.upload(b.buildOrThrow()); gpu.drawWithShader(new Matrix4f(), new Matrix4f(), cloudShader); } VertexBuffer.unbind();
                // Pixel centres map back to UV as (x+.5)/8, with rows flipped through 63-y. The
                // density threshold .35 equals 1 minus the 0.65 cover, and 102 is 0.4 times 255,
                // so a full cloud must read about 102 (within 2) and never more than 103.
                try (NativeImage pic = Screenshot.takeScreenshot(output)) { for (int x=0; x<64; x++) for (int y=0; y<64; y++) { int alpha = pic.getPixelRGBA(x,y) & 255; if (grid==1) { reference[y*64+x]=alpha; if (alpha>0) covered++; } else if (Math.abs(alpha-reference[y*64+x])>1) throw new IllegalStateException("Cloud coverage changes across mesh LOD"); if (alpha>103) throw new IllegalStateException("Opaque cloud panel"); double u=(x+.5)/8, v=(63-y+.5)/8; double density=cloudNoise(u,v,123)*.75+cloudNoise(u*3,v*3,123)*.25; double f=Math.clamp((density-.35)/.16,0,1); f=f*f*(3-2*f); if (Math.abs(alpha-102*f)>2) throw new IllegalStateException("Trail/cloud density mismatch at "+x+","+y+": "+alpha+" vs "+(102*f)); }}
            }
            // The single-quad pass must leave between 100 and 4095 pixels non-zero, so the pattern
            // has both gaps and clouds.
            if (covered < 100 || covered >= 4096) throw new IllegalStateException("Cloud coverage fixture missing varied sky");
            // By the transmission formula, cover 2 makes density-(1-2) at least 1 for any noise
            // value, so the smoothstep saturates and the panel should be solid.
            cloudShader.safeGetUniform("CloudCover").set(2F);
            for (float bob : new float[]{-.08F, 0F, .08F}) for (double day : new double[]{0, 1}) {
                output.setClearColor(0,0,0,0); output.clear(Minecraft.ON_OSX); output.bindWrite(true);
                // Three bob angles, each at day 0 and day 1, tilt and shift a 70-degree projection
                // whose far plane is 128.
                Matrix4f projection = new Matrix4f().perspective((float)Math.toRadians(70), 1F, .05F, 128F).rotateX(bob).rotateZ(bob * .4F).translate(.02F, bob, 0);
                BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                // The quad sits at z -20000, well past the far plane, so the check shows whether
                // distant clouds survive clipping.
                for (int[] corner : CLOUD_CORNERS) b.addVertex((corner[0] * 2 - 1) * 20000F, (corner[1] * 2 - 1) * 20000F, -20000F).setUv(corner[0] * 8F, corner[1] * 8F).setColor(1F, 1F, 1F, (float)CloudPresentation.opacity(day));
                try (VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC)) { gpu.bind(); gpu.upload(b.buildOrThrow()); gpu.drawWithShader(new Matrix4f(), projection, cloudShader); } VertexBuffer.unbind();
                // Only the central 48x48 block is checked: by day every pixel must read at least
                // 85, and at night none may exceed 3.
                try (NativeImage pic = Screenshot.takeScreenshot(output)) { for (int x=8; x<56; x++) for (int y=8; y<56; y++) { int value = pic.getPixelRGBA(x,y) & 255; if (day == 1 && value < 85) throw new IllegalStateException("View bob clipped distant cloud at "+x+","+y); if (day == 0 && value > 3) throw new IllegalStateException("Night cloud obscures stars"); }}
            }
            StellarAscent.LOGGER.info("CLOUD BOB/NIGHT GPU PASSED: distant clouds survive both bob directions; night opacity below 1 percent");
            StellarAscent.LOGGER.info("CLOUD SHADER PASSED: identical coverage across 1/64 mesh cells; transparent gaps and bounded opacity");
        } finally { output.destroyBuffers(); mc.getMainRenderTarget().bindWrite(true); RenderSystem.enableDepthTest(); RenderSystem.enableCull(); RenderSystem.depthMask(true); }
    }
    /**
     * Corner order walks the unit square, so one loop over it emits one quad.
     */
    private static final int[][] CLOUD_CORNERS = {{0,0},{1,0},{1,1},{0,1}};

    /**
     * A first-order map from patch-local coordinates to camera-relative scene coordinates, built
     * from three unit steps around the eye's local point. Far-off points are extrapolated linearly
     * and do not follow any curvature of the face mapping.
     */
    private static final class WeatherBasis {
        private final Vector3d origin, u, h, v, center;
        WeatherBasis(Sample s, Vec3 eye) { center = s.local; origin = relative(s, center.x, center.y, center.z, eye); u = relative(s, center.x + 1, center.y, center.z, eye).sub(origin); h = relative(s, center.x, center.y + 1, center.z, eye).sub(origin); v = relative(s, center.x, center.y, center.z + 1, eye).sub(origin); }
        Vector3d point(double x, double y, double z) { return new Vector3d(origin).fma(x - center.x, u).fma(y - center.y, h).fma(z - center.z, v); }
    }

    /**
     * Draws one quad at cloud height, clamped to 65536 blocks around the eye and to the face
     * bounds; returns with nothing drawn if the clamp leaves an empty range.
     */
    private static void clouds(RenderLevelStageEvent event, Sample s, WeatherBasis basis, double seconds, double light, double daylight) {
        if (cloudShader == null) return;
        PlanetWeather.State w = s.weather; var entry = UniverseRegistry.entry(ClientHugeWorld.active().planet()); long seed = entry.spec().terrainSeed();
        double windU = CloudPresentation.displacement(seconds, PlanetWeather.cloudWindX(PlanetEnvironment.of(entry.spec()))), windV = CloudPresentation.displacement(seconds, PlanetWeather.cloudWindZ(PlanetEnvironment.of(entry.spec())));
        double extent = s.frame.patch().surface().halfExtent(), minU = Math.max(-extent, s.local.x - 65536), maxU = Math.min(extent, s.local.x + 65536), minV = Math.max(-extent, s.local.z - 65536), maxV = Math.min(extent, s.local.z + 65536);
        if (minU >= maxU || minV >= maxV) return;
        // Thunder raises the layer: with thunder 1 it sits 80 blocks above cloudHeight instead of
        // 32.
        double height = w.cloudHeight() + 32 + w.thunder() * 48;
        // Fades the layer out as the eye nears it. At 16 blocks away the factor is 0.5, and at 32
        // or more it is 1.
        float crossing = (float) Math.clamp(Math.abs(s.local.y - height) / 32.0, 0.0, 1.0);
        // For example, light 0.94 with no thunder gives 0.714, and full thunder gives 0.514; the
        // value never drops below 0.42.
        float shade = (float) Math.max(.42, light * .76 * (1 - w.thunder() * .28));
        RenderSystem.setShader(() -> cloudShader); RenderSystem.setShaderColor(1, 1, 1, 1);
        cloudShader.safeGetUniform("CloudCover").set((float) w.clouds());
        // The seed is folded into 0..65535, the same as in transmission, so CPU and GPU sample the
        // same noise.
        cloudShader.safeGetUniform("CloudSeed").set(Math.floorMod(seed, 65536));
        double animation = StellarRenderClock.presentationTime();
        cloudShader.safeGetUniform("CloudEvolution").set((float) CloudPresentation.evolutionX(animation),
            (float) CloudPresentation.evolutionZ(animation));
        // The eye is passed in the same wind-shifted, 900-block-per-unit space as the vertex UVs.
        cloudShader.safeGetUniform("CloudEye").set((float)((s.local.x - windU) / 900.0), (float)((s.local.z - windV) / 900.0));
        cloudShader.safeGetUniform("CloudHorizon").set(1F);
        try { BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR); for (int[] corner : CLOUD_CORNERS) {
            double u = corner[0] == 0 ? minU : maxU, v = corner[1] == 0 ? minV : maxV; Vector3d point = basis.point(u, height, v); Vector3d viewPoint = StellarTelescope.view(event).transformPosition(point); b.addVertex((float) viewPoint.x, (float) viewPoint.y, (float) viewPoint.z).setUv((float)((u-windU)/900.0), (float)((v-windV)/900.0)).setColor(shade, shade, Math.min(1F, shade * 1.04F), (float)CloudPresentation.opacity(daylight) * crossing);
            }
            BufferUploader.drawWithShader(b.buildOrThrow());
        } finally { cloudShader.safeGetUniform("CloudHorizon").set(0F); }
    }

    /**
     * Returns the fraction of light that passes the cloud layer along the segment from the eye to
     * eye+relative. It returns 1 when clouds are off, the segment runs parallel to the layer, the
     * crossing lies behind the eye or beyond the segment's end, or the crossing falls off the
     * face.
     */
    static double transmission(Sample s, Vec3 relative, double seconds, double daylight) {
        if (s == null || Minecraft.getInstance().options.getCloudsType() == CloudStatus.OFF) return 1;
        Vector3d dir = s.frame.patch().face().fromBody(s.frame.bodyToSceneRotation().conjugate().transform(new Vector3d(relative.x, relative.y, relative.z)));
        double height = s.weather.cloudHeight() + 32 + s.weather.thunder() * 48;
        if (Math.abs(dir.y) < 1e-12) return 1; double t = (height - s.local.y) / dir.y; if (t <= 0 || t >= 1) return 1;
        double u = s.local.x + dir.x * t, v = s.local.z + dir.z * t, extent = s.frame.patch().surface().halfExtent();
        if (Math.abs(u) > extent || Math.abs(v) > extent) return 1;
        UniverseCatalog.BodySpec spec = UniverseRegistry.entry(ClientHugeWorld.active().planet()).spec();
        PlanetEnvironment profile = PlanetEnvironment.of(spec);
        double x = (u - CloudPresentation.displacement(seconds, PlanetWeather.cloudWindX(profile))) / 900.0;
        double z = (v - CloudPresentation.displacement(seconds, PlanetWeather.cloudWindZ(profile))) / 900.0;
        double animation = StellarRenderClock.presentationTime();
        double density = cloudNoise(x,z,Math.floorMod(spec.terrainSeed(),65536))*.75 + cloudNoise(x*3+CloudPresentation.evolutionX(animation),z*3+CloudPresentation.evolutionZ(animation),Math.floorMod(spec.terrainSeed(),65536))*.25;
        // Smoothstep over a 0.16 band above the threshold 1-clouds. For example, clouds 0.65 and
        // density 0.43 give (0.43-0.35)/0.16 = 0.5, and the smoothstep of 0.5 is 0.5.
        double f = Math.clamp((density-(1-s.weather.clouds()))/.16,0,1); f=f*f*(3-2*f);
        // Coverage also fades out from 57344 to 65536 blocks away, matching the quad's extent, and
        // near the layer height, as crossing does in clouds().
        return 1 - f*CloudPresentation.opacity(daylight)*Math.clamp((65536-Math.hypot(u-s.local.x,v-s.local.z))/8192,0,1)*Math.clamp(Math.abs(s.local.y-height)/32,0,1);
    }

    /**
     * Mixes the cell coordinates and seed into 32 bits, then divides as unsigned by 2^32-1 to give
     * a value in [0,1].
     */
    private static double cloudHash(int x, int z, int seed) { int n = x * 1597334677 ^ z * -482951495 ^ seed; n = (n ^ (n >>> 16)) * -2048144777; n = (n ^ (n >>> 13)) * -1028477379; return Integer.toUnsignedLong(n ^ (n >>> 16)) / 4294967295.0; }
    /**
     * Value noise: floor picks the cell, correct for negatives too, and the four corner hashes
     * blend with smoothstep weights, so the result stays in [0,1].
     */
    private static double cloudNoise(double x, double z, int seed) { int u = (int)Math.floor(x), v = (int)Math.floor(z); double a = x-u, b = z-v; a=a*a*(3-2*a); b=b*b*(3-2*b); return (cloudHash(u,v,seed)*(1-a)+cloudHash(u+1,v,seed)*a)*(1-b) + (cloudHash(u,v+1,seed)*(1-a)+cloudHash(u+1,v+1,seed)*a)*b; }

    private static void rain(RenderLevelStageEvent event, Sample s, Vec3 eye, WeatherBasis basis, double time, double light) {
        // Each rain pass allows 64 fresh column probes; columnOpen spends this budget.
        exposureBudget = 64;
        boolean snow = s.weather.snow();
        double gravity = UniverseRegistry.surfaceGravity(ClientHugeWorld.active().planet());
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, ResourceLocation.withDefaultNamespace(snow ? "textures/environment/snow.png" : "textures/environment/rain.png"));
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        Minecraft mc = Minecraft.getInstance();
        // Columns sit on a 2-block grid; the 21x21 cells around the eye's cell are drawn, skipping
        // any nearer than 0.8 or farther than 21 blocks.
        long cx = (long)Math.floor(s.local.x / 2), cz = (long)Math.floor(s.local.z / 2);
        for (int x=-10; x<=10; x++) for (int z=-10; z<=10; z++) {
            long hash = ProceduralUniverse.mix(((cx+x) * 73428767L) ^ ((cz+z) * 912931L)); double u = (cx+x) * 2 + .5, v = (cz+z) * 2 + .5; double dx=u-s.local.x, dz=v-s.local.z, distance=Math.hypot(dx,dz); if (distance<.8 || distance>21) continue;
            // Alpha fades over the outer 8 blocks: at distance 17 it is half, then scaled by 0.70
            // for snow or 0.45 for rain.
            float alpha = (float)(s.weather.rain() * Math.clamp((21-distance)/8,0,1) * (snow ? .70 : .45)); if (alpha<.005) continue;
            Vector3d base = basis.point(u,s.local.y,v).add(eye.x, eye.y, eye.z); if (!columnOpen(mc, new Vec3(base.x, base.y, base.z))) continue;
            // Each column runs from 12 blocks below the eye up 32 blocks, capped at cloud height.
            double low = Math.floor(s.local.y) - 12, high = Math.min(low + 32, s.weather.cloudHeight());
            // The 1.4-wide quad is offset perpendicular to the line from the eye, so it faces the
            // camera; its top is shifted against the wind vector to slant the streaks.
            Vector3d a = basis.point(u - dz/distance*.7, low, v + dx/distance*.7), btm = basis.point(u + dz/distance*.7, low, v - dx/distance*.7);
            Vector3d top = basis.point(u + dz/distance*.7 - s.weather.windX()*.12, high, v - dx/distance*.7 - s.weather.windZ()*.12), topLeft = basis.point(u - dz/distance*.7 - s.weather.windX()*.12, high, v + dx/distance*.7 - s.weather.windZ()*.12);
            Vector3d[] q = {a,btm,top,topLeft}; float phase = PrecipitationMotion.phase(time, snow, hash, gravity);
            // V is the phase plus height/4, so the texture repeats every 4 blocks and scrolls with
            // the phase. Acid above 0.05 cuts red and blue for a tinted fall.
            for (int k=0; k<4; k++) b.addVertex(event.getModelViewMatrix(), (float)q[k].x, (float)q[k].y, (float)q[k].z).setUv(k==1||k==2?1:0, phase + (float)((k<2?low:high)/4.0)).setColor((float)(light*(s.weather.acid()>.05?.35:1)), (float)light, (float)(s.weather.acid()>.05?light*.18:Math.min(1,light*1.08)), alpha);
        }
        // build() yields null when every column was skipped, so nothing is drawn then.
        MeshData mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh);
    }

    /**
     * Draws 14 thin streaks along the wind direction; it returns early when the wind is
     * essentially zero.
     */
    private static void gusts(RenderLevelStageEvent event, Sample s, Vec3 eye, double time) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        double length = Math.hypot(s.weather.windX(), s.weather.windZ()); if (length < 1e-6) return;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR); double wx=s.weather.windX()/length, wz=s.weather.windZ()/length;
        for (int i=0; i<14; i++) {
            // Each streak cycles every 55 ticks, offset by a golden-ratio fraction of i, and
            // travels 32 blocks along the wind; its sideways offset and height are fixed per
            // streak by the sines of i.
            double phase=(time/55 + i*.61803398875)%1, along=(phase-.5)*32, across=Math.sin(i*73.7)*12;
            double u=s.local.x+wx*along-wz*across, v=s.local.z+wz*along+wx*across, h=s.local.y+Math.sin(i*17.1)*4;
            // sin(phase*PI) fades each streak in and out, scaled by gale clamped to 0..1.
            float alpha=(float)(.085*Math.clamp(s.weather.gale(),0,1)*Math.sin(phase*Math.PI));
            // The first two vertices trail 2.1 blocks upwind, and the quad is 0.044 thick;
            // positions go through the exact face mapping rather than WeatherBasis.
            for(int k=0;k<4;k++){double tail=k<2?-2.1:0,side=k==0||k==3?-.022:.022;Vector3d p=relative(s,u+wx*tail,h+side+.09*Math.sin(phase*6+i),v+wz*tail,eye);b.addVertex(event.getModelViewMatrix(),(float)p.x,(float)p.y,(float)p.z).setColor(.83F,.91F,.95F,alpha);}
        }
        MeshData mesh=b.build();if(mesh!=null)BufferUploader.drawWithShader(mesh);
    }

    /**
     * highestSolid is the top colliding block found by the probe, or y-9 when none was found; the
     * entry answers only for eye heights within 8 of the probed y.
     */
    private record Exposure(int highestSolid,int minY,int maxY,long tick){boolean contains(int y){return y>=minY&&y<=maxY;}boolean open(int y){return y>=highestSolid;}}
    /**
     * Access-ordered map used as an LRU cache keyed by column (y 0); it is cleared whenever the
     * session changes.
     */
    private static final LinkedHashMap<BlockPos,Exposure>exposure=new LinkedHashMap<>(512,.75F,true);private static int exposureBudget;private static UUID exposureFrame;
    // Sky exposure per column is cached briefly; fresh probes per frame are limited by exposureBudget.
    private static boolean columnOpen(Minecraft mc, Vec3 at) {
        var id=ClientHugeWorld.active().session();long tick=mc.level.getGameTime();
        if(!id.equals(exposureFrame)){exposure.clear();exposureFrame=id;}
        ClientSubLevel body=ClientHugeWorld.body();if(body==null)return false;Vector3d p=body.renderPose().transformPositionInverse(new Vector3d(at.x,at.y,at.z));
        BlockPos origin=BlockPos.containing(p.x,p.y,p.z);int y=origin.getY();BlockPos key=new BlockPos(origin.getX(),0,origin.getZ());
        // A cached entry is reused only if it covers this height and is less than 10 ticks old.
        Exposure cached=exposure.get(key);if(cached!=null&&cached.contains(y)&&tick>=cached.tick&&tick-cached.tick<10)return cached.open(y);
        // Once the budget is spent, a stale covering entry is still used; with none, the column
        // counts as covered and its rain is skipped.
        if(exposureBudget--<=0)return cached!=null&&cached.contains(y)&&cached.open(y);
        int highest=y-9;BlockPos.MutableBlockPos probe=new BlockPos.MutableBlockPos();
        // Scans from 8 below to 104 above; for example, a roof 20 blocks up makes highestSolid
        // y+20, so open(y) is false.
        for(int h=y-8;h<=y+104;h++){probe.set(origin.getX(),h,origin.getZ());if(!mc.level.getBlockState(probe).getCollisionShape(mc.level,probe).isEmpty())highest=h;}
        // After an insert above 2048 entries, the least recently accessed entry is evicted.
        Exposure fresh=new Exposure(highest,y-8,y+8,tick);exposure.put(key,fresh);if(exposure.size()>2048)exposure.pollFirstEntry();return fresh.open(y);
    }
    /**
     * Converts a patch-local point (height above the surface plane) to a scene position relative
     * to the eye.
     */
    private static Vector3d relative(Sample s,double u,double h,double v,Vec3 eye){Vector3d body=s.frame.patch().face().toBody(u,s.frame.patch().surface().halfExtent()+h,v);return s.frame.bodyToScene(body).sub(eye.x,eye.y,eye.z);}
    public static boolean openSky(Minecraft mc,Vec3 at){ClientSubLevel body=ClientHugeWorld.body();if(body==null)return false;Vector3d p=body.renderPose().transformPositionInverse(new Vector3d(at.x,at.y,at.z));return openPlotSky(mc,BlockPos.containing(p.x,p.y,p.z));}
    private static boolean openPlotSky(Minecraft mc,BlockPos origin){
        // Reports open only if none of the 96 blocks above the origin has a collision shape; the
        // origin block itself is not checked.
        BlockPos.MutableBlockPos probe=new BlockPos.MutableBlockPos();for(int i=1;i<=96;i++){probe.set(origin.getX(),origin.getY()+i,origin.getZ());if(!mc.level.getBlockState(probe).getCollisionShape(mc.level,probe).isEmpty())return false;}return true;
    }
    private PlanetWeatherRenderer() {}
}
