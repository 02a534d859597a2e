/*
 * Draws a sun glare over the finished level image in two full-screen passes. The first pass reads
 * scene depth and last frame's visibility into a per-view pair of textures, and the second adds
 * the glare into the original framebuffer by sampling that result. render runs at the AFTER_LEVEL
 * stage and returns early when the sun is off-screen, too dim, behind fluid, hidden by an effect
 * or a shader pack. Otherwise it projects the sun, works out how much light gets through the
 * atmosphere, and picks a History keyed by level, camera, portal, system, planet and framebuffer.
 * SolarGlareState captures GL state before drawing and restores it on close. Loading a new shader
 * or changing level calls clear, and any runtime failure sets failed, which stops all later
 * drawing.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.SkyBodyLighting;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import foundry.veil.api.compat.IrisCompat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SolarGlareRenderer {
    /**
     * Read once when the class loads; parseBoolean yields true only for "true" in any letter case,
     * so any other value of the property turns the glare off.
     */
    static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("stellarascent.sunGlare", "true"));

    /**
     * Each view keeps its own visibility history. Record equality compares all six components, so
     * two frames share a History only when level, camera, portal, system, planet and framebuffer
     * id all match.
     */
    private record Key(Object level, Object camera, Object portal, int system, int planet, int framebuffer) { }

    private static ShaderInstance visibilityProgram;
    private static ShaderInstance glareProgram;
    /**
     * The third argument makes the map access-ordered, so get moves an entry to the end and
     * iteration starts at the least recently used one; render relies on this order to evict an
     * entry once eight exist.
     */
    private static final LinkedHashMap<Key, History> HISTORIES = new LinkedHashMap<>(8, 0.75F, true);
    private static VertexBuffer quad;
    /**
     * The last client level seen by tick; any change of this reference triggers clear.
     */
    private static Object world;
    /**
     * Set only by the catch in render and never reset here, so after one failure available is
     * false for the rest of the session.
     */
    private static boolean failed;
    private static final boolean VALIDATING = Boolean.getBoolean("stellarascent.hugeClientValidation");
    private static boolean failAfterVisibility;
    private static boolean captureRequested;
    private static boolean captureCompleted;
    /**
     * Counts qualifying draws after a screenshot request; the capture happens on the third one.
     */
    private static int captureDraws;
    static long observedFrames;
    static long draws;
    /**
     * Key's camera component when no wireless camera view is rendering.
     */
    private static final Object MAIN = new Object();

    static final class History implements AutoCloseable {
        TextureTarget previous = new TextureTarget(1, 1, false, Minecraft.ON_OSX);
        TextureTarget current = new TextureTarget(1, 1, false, Minecraft.ON_OSX);
        long lastNanos;
        /**
         * The sight fields record when, from which eye and in which direction
         * HugeSurfaceRenderer.blocksSun was last asked, and whether the sun was visible then.
         */
        long sightNanos;
        int width;
        int height;
        Vec3 sightEye = Vec3.ZERO;
        Vec3 sightDirection = Vec3.ZERO;
        boolean sight;

        History() {
            reset();
        }

        /**
         * Clears both targets to opaque black and zeroes lastNanos, so the next prepare takes the
         * 1/60 s default step.
         */
        void reset() {
            for (TextureTarget target : new TextureTarget[]{previous, current}) {
                target.setClearColor(0, 0, 0, 1);
                target.clear(Minecraft.ON_OSX);
            }
            lastNanos = 0L;
        }

        /**
         * Called after the visibility pass writes current, so previous then holds the newest
         * visibility for the glare pass and for the next frame's history read.
         */
        void swap() {
            TextureTarget previous = this.previous;
            this.previous = current;
            current = previous;
        }

        /**
         * Resets when the size changes or more than 0.5 s has passed since the last call, so stale
         * visibility is never blended in. At 60 fps the gap is about 16.7 ms, giving a dt of about
         * 0.0167; after a reset lastNanos is 0 and dt falls back to 1/60. SolarGlareMath.reopen
         * turns dt into the Reopen uniform.
         */
        float prepare(int width, int height, long now) {
            if (this.width != width || this.height != height || now - lastNanos > 500_000_000L) reset();
            double dt = lastNanos == 0 ? 1D / 60D : (now - lastNanos) * 1e-9D;
            lastNanos = now;
            this.width = width;
            this.height = height;
            return (float) SolarGlareMath.reopen(dt);
        }

        @Override
        public void close() {
            previous.destroyBuffers();
            current.destroyBuffers();
        }
    }

    private SolarGlareRenderer() { }

    /**
     * Replacing either program first runs clear, freeing every history and the quad.
     */
    static void visibilityShader(ShaderInstance value) { clear(); visibilityProgram = value; }
    static void glareShader(ShaderInstance value) { clear(); glareProgram = value; }
    /**
     * Both programs must be set and no earlier failure recorded.
     */
    static boolean available() { return visibilityProgram != null && glareProgram != null && !failed; }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Compared by reference, so any new level object, including a switch to null, frees the
        // histories built for the old one.
        if (world != Minecraft.getInstance().level) {
            clear();
            world = Minecraft.getInstance().level;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderLevelStageEvent event) {
        if (!ENABLED || failed || event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !available()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.screen != null || !ClientUniverse.active()
                || InnerSky.active() || event.getCamera().getFluidInCamera() != FogType.NONE
                || shaderPackActive()) return;
        if (event.getCamera().getEntity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) return;
        observedFrames++;

        RenderTarget target = CameraMonitorClient.captureTarget(mc);
        // Draws only into the target that is bound for drawing right now, and only if that target
        // has a depth texture and the projection is finite; otherwise the frame is left as it is.
        if (target.width < 1 || target.height < 1 || target.getDepthTextureId() < 0
                || !event.getProjectionMatrix().isFinite()
                || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != target.frameBufferId) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(ClientUniverse.system());
        SkyBodyLighting lighting = ClientStellarLight.skyFrame(system);
        // Body 0 is taken as the primary. It must be alive in this lighting frame, be a star, and
        // emit at its evolved luminosity for the current simulation time.
        if (!lighting.alive(0)) return;
        UniverseCatalog.BodySpec primary = system.bodies().getFirst();
        if (primary.kind() != UniverseCatalog.Kind.STAR
                || !SolarGlareMath.emitting(true,
                StellarEvolution.view(primary, ClientUniverse.simulationTime()).luminosity())) return;

        Vec3 eye = event.getCamera().getPosition();
        Vec3 observer = ClientUniverse.renderObserver(eye, partial);
        Vec3 center = lighting.position(0).subtract(observer);
        double distance = center.length();
        double radius = lighting.radius(0);
        // No glare is drawn within 10% of the star's radius. For example, radius 2 and distance
        // 2.1 returns, since 2.1 <= 2.2; a non-finite distance also returns.
        if (distance <= radius * 1.1 || !Double.isFinite(distance)) return;
        double angular = radius / distance;
        // Scales the distance by blocksPerAU to give the length of the ray that the weather
        // transmission test marches along.
        double comoving = ClientUniverse.blocksPerAU() * distance;
        // The view direction is rotated from cosmic into scene space before it is projected
        // through the telescope view and the projection matrix.
        Vec3 direction = UniverseTravel.rotate(ClientUniverse.cosmicToScene(partial), center).normalize();
        SolarGlareMath.Projection sun = SolarGlareMath.project(
                direction.x, direction.y, direction.z, angular,
                StellarTelescope.view(event), event.getProjectionMatrix());
        if (!SolarGlareMath.onScreen(sun)) return;

        PlanetAtmosphere.Air air = PlanetAtmosphere.sample(eye, partial);
        PlanetWeatherRenderer.Sample weather = PlanetWeatherRenderer.sample(eye, partial);
        // -1 during transit, otherwise the current planet's body index; passed to
        // lighting.sunlight.
        int selectedBody = ClientUniverse.transit() ? -1 : UniverseRegistry.entry(ClientUniverse.planet()).body();
        // With no weather sample the weather opacity is 1. With no air sample the daylight factor
        // is 1, and so are the sun height and the rain and thunder terms below.
        double climateOpacity = weather == null ? 1D : PlanetWeatherRenderer.transmission(
                weather, direction.scale(comoving), ClientUniverse.simulationTime(),
                air == null ? 1D : AtmosphereModel.daylight(air.sunUp()));
        double transmission = SolarGlareMath.transmission(
                air == null ? 1D : air.sunUp(), angular,
                lighting.sunlight(observer, selectedBody), climateOpacity,
                weather == null ? 0 : weather.weather().rain(),
                weather == null ? 0 : weather.weather().thunder());
        double strength = SolarGlareMath.strength(sun, angular, transmission);
        // Frames whose combined strength is below 0.0005 end here, before any GL state is touched.
        if (strength < 0.0005D) return;

        Entity portal = PortalViewClient.renderingPortal();
        Object camera = WirelessCameraClient.renderScope() ? WirelessCameraClient.viewCameraId() : MAIN;
        // A portal view drawn with the stencil test enabled gets no glare.
        if (portal != null && GL11.glIsEnabled(GL11.GL_STENCIL_TEST)) return;
        Key key = new Key(mc.level, camera, portal == null ? null : portal.getUUID(),
                system.id(), ClientUniverse.planet(), target.frameBufferId);
        long now = System.nanoTime();
        History history = HISTORIES.get(key);
        // Skip while a recent sight test from the same eye and direction found the sun blocked.
        if (history != null && !history.sight && now - history.sightNanos <= 50_000_000L
                && history.sightEye.distanceToSqr(eye) <= 0.04D
                && history.sightDirection.dot(direction) >= 0.999999D) return;
        // Captures GL state before any change; try-with-resources restores it on return or throw,
        // and before the catch below runs.
        try (SolarGlareState state = new SolarGlareState()) {
            prepareOffscreen();
            if (history == null) {
                // Because of access order, the first entry is the least recently used one; it is
                // closed to free its framebuffers before it is removed.
                if (HISTORIES.size() >= 8) {
                    Iterator<Map.Entry<Key, History>> oldest = HISTORIES.entrySet().iterator();
                    oldest.next().getValue().close();
                    oldest.remove();
                }
                history = new History();
                HISTORIES.put(key, history);
            }
            // Runs the sight test again when the last one is older than 50 ms, the eye has moved
            // more than 0.2 blocks (0.04 squared), or the direction has turned more than about
            // 0.08 degrees (a dot product below 0.999999).
            if (now - history.sightNanos > 50_000_000L || history.sightEye.distanceToSqr(eye) > 0.04D
                    || history.sightDirection.dot(direction) < 0.999999D) {
                history.sightEye = eye;
                history.sightDirection = direction;
                history.sightNanos = now;
                history.sight = !HugeSurfaceRenderer.blocksSun(eye, direction);
            }
            // While the sun is blocked the history is cleared to black, so visibility builds up
            // again from zero once the sun reappears.
            if (!history.sight) {
                history.reset();
                return;
            }
            float reopen = history.prepare(target.width, target.height, now);
            draw(target, history, sun, strength,
                    StellarClimate.stellarColor(primary, ClientUniverse.simulationTime()), reopen, state);
            draws++;
            // Capture runs only when VALIDATING, only in the main view (no portal, no wireless
            // camera) and never during GPU timing, and only on the third draw after a request. An
            // IOException becomes an IllegalStateException, which the outer catch turns into
            // failed.
            if (VALIDATING && captureRequested && !GpuFrameTimings.measuring()
                    && portal == null && !WirelessCameraClient.renderScope() && ++captureDraws >= 3) {
                try (NativeImage image = Screenshot.takeScreenshot(target)) {
                    image.writeToFile(Path.of("../../work/update073-solar-glare-live.png"));
                    captureCompleted = true;
                    captureRequested = false;
                    StellarAscent.LOGGER.info("SOLAR GLARE LIVE SCREENSHOT SAVED: actual {}x{} source, sun=({},{}), strength={}, historyContexts={}",
                            target.width, target.height, sun.u(), sun.v(), strength, HISTORIES.size());
                } catch (IOException failure) {
                    throw new IllegalStateException("Cannot save glare QA screenshot", failure);
                }
            }
        } catch (RuntimeException failure) {
            failed = true;
            StellarAscent.LOGGER.error("Solar glare disabled after a render failure; existing stellar corona retained",
                    failure);
        }
    }

    /**
     * Sets up full-screen passes: texture unit 0, no depth test or depth writes, no culling,
     * blending, scissor or stencil, and all colour channels writable.
     */
    private static void prepareOffscreen() {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.disableScissor();
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Size comes from the viewport captured in state, not from the target. DepthRegion maps that
     * viewport into depth-texture coordinates; for example, viewport (0,0,960,540) in a 1920x1080
     * target gives (0,0,0.5,0.5).
     */
    static void draw(
            RenderTarget target, History history, SolarGlareMath.Projection sun, double strength,
            int color, float reopen, SolarGlareState state) {
        int width = state.viewport[2], height = state.viewport[3];
        if (width <= 0 || height <= 0) return;
        prepareOffscreen();
        // The visibility pass renders into current while it samples previous, so it never reads
        // the texture it is writing.
        history.current.bindWrite(true);
        visibilityProgram.setSampler("SceneDepth", target.getDepthTextureId());
        visibilityProgram.setSampler("PreviousVisibility", history.previous.getColorTextureId());
        uniforms(visibilityProgram, sun, width, height);
        visibilityProgram.safeGetUniform("DepthRegion").set(
                (float) state.viewport[0] / target.width, (float) state.viewport[1] / target.height,
                (float) width / target.width, (float) height / target.height);
        visibilityProgram.safeGetUniform("Bounds").set(0F, 0F, 1F, 1F);
        visibilityProgram.safeGetUniform("Reopen").set(reopen);
        quad(visibilityProgram);
        history.swap();
        // Throwing here, after the swap, runs the state-restore and failure path.
        if (VALIDATING && failAfterVisibility) throw new IllegalStateException("Injected glare publication failure");

        // Brings back the captured framebuffers, viewport, stencil, scissor and colour mask, so
        // the glare lands on the scene image and not in the history target.
        state.destination();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        SkyBlend.additive();
        glareProgram.setSampler("Visibility", history.previous.getColorTextureId());
        uniforms(glareProgram, sun, width, height);
        // The glare pass is limited to a box around the sun, computed for the viewport's aspect
        // ratio and passed as left, bottom, right, top.
        SolarGlareMath.Bounds bounds = SolarGlareMath.bounds(sun, (double) width / height);
        glareProgram.safeGetUniform("Bounds").set(bounds.left(), bounds.bottom(),
                bounds.right(), bounds.top());
        glareProgram.safeGetUniform("GlareParameters").set((float) strength, (float) SolarGlareMath.corona(sun), 0F, 0F);
        // Unpacks the colour as 0xRRGGBB; for example, 0xFFCC88 gives (1.0, 0.8, 0.533).
        glareProgram.safeGetUniform("SunColor").set(((color >> 16) & 255) / 255F, ((color >> 8) & 255) / 255F, (color & 255) / 255F);
        quad(glareProgram);
    }

    private static void uniforms(ShaderInstance shader, SolarGlareMath.Projection sun, int width, int height) {
        shader.safeGetUniform("SunScreen").set((float) sun.u(), (float) sun.v(), (float) sun.radius(), (float) sun.facing());
        // Viewport carries the aspect ratio, then 0, then the size of one pixel in each direction.
        shader.safeGetUniform("Viewport").set((float) width / height, 0F, 1F / width, 1F / height);
    }

    /**
     * Builds, on first use, one quad spanning clip space from -1 to 1. Both passes reuse it with
     * identity matrices until clear closes it.
     */
    private static void quad(ShaderInstance shader) {
            if (quad == null) {
                var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
                buffer.addVertex(-1, -1, 0); buffer.addVertex(1, -1, 0); buffer.addVertex(1, 1, 0); buffer.addVertex(-1, 1, 0);
                quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
                quad.bind(); quad.upload(buffer.buildOrThrow());
            }
            RenderSystem.setShader(() -> shader);
            quad.bind(); quad.drawWithShader(new Matrix4f(), new Matrix4f(), shader); VertexBuffer.unbind();
    }

    /**
     * Frees every history's framebuffers and the quad; render builds them again when next needed.
     */
    private static void clear() {
        for (History history : HISTORIES.values()) history.close();
        HISTORIES.clear();
        if (quad != null) { quad.close(); quad = null; }
    }

    /**
     * Allowed only when VALIDATING; otherwise it throws.
     */
    static void injectFailure(boolean value) {
        if (!VALIDATING) throw new IllegalStateException("Glare injection is fixture only");
        failAfterVisibility = value;
    }

    /**
     * Does nothing unless VALIDATING; restarts the three-draw count for the next capture.
     */
    static void requestScreenshot() {
        if (VALIDATING) {
            captureCompleted = false;
            captureRequested = true;
            captureDraws = 0;
        }
    }

    static boolean screenshotPending() { return VALIDATING && captureRequested; }

    static boolean screenshotCompleted() { return VALIDATING && captureCompleted; }

    /**
     * Glare is skipped whenever the compatibility layer reports loaded shaders.
     */
    private static boolean shaderPackActive() {
        try {
            IrisCompat compatibility = IrisCompat.INSTANCE;
            return compatibility != null && compatibility.areShadersLoaded();
        } catch (RuntimeException unknownPipeline) {
            // A failing compatibility query is treated as an active shader pack, so no glare is drawn.
            return true;
        }
    }
}
