/*
 * Tracks streamed whale and worm creature packets on the client and draws them each frame, along
 * with a positional soundscape and GUI portraits. receive() keeps the two newest packets per id,
 * which later calls blend to move smoothly between server updates. Whales are projected along
 * their orbit into camera-relative scene space, sorted far to near, and drawn one at a time
 * between sky ranges, with depth cleared after each. Worms are rebuilt every frame from the
 * interpolated spine and clearances into skin rings, then emitted as quads that are clipped at the
 * ground. Both paths count frames in DRAWN; mod-bus handlers bake the models, generate the
 * textures and register renderers that never draw; reset() clears all shared state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AlienSoundPacket;
import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.OrbitPrediction;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.huge.AlienVoice;
import com.obrolio.stellarascent.world.huge.CreatureOcclusion;
import com.obrolio.stellarascent.world.huge.CreatureOrbit;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.PlanetEaterEntity;
import com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.huge.WormSkin;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side rendering of stellar whales and planet-eater worms. Whales are
 * drawn along the {@link CreatureOrbit} curve; worms are drawn as a skinned
 * ribbon along the streamed terrain spine.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StellarCreatureClient {
    /**
     * The two newest packets for one creature; blend() interpolates between their ticks. For the
     * first packet, both fields hold the same packet, so the span is zero and the blend is 1.
     */
    private record Track(StellarCreaturePacket before, StellarCreaturePacket current) {}

    /**
     * Keyed by creature id and kept in insertion order, so draw and sound iteration follow the
     * order in which creatures first arrived.
     */
    private static final Map<UUID, Track> TRACKS = new LinkedHashMap<>();
    /** Frames each creature was actually drawn. */
    private static final Map<UUID, Integer> DRAWN = new HashMap<>();
    /** Despawned creatures: the client-fabricated Distant entry must not
     * resurrect them. */
    private static final Set<UUID> REMOVED = new HashSet<>();

    /**
     * Game tick at which each creature may next make a sound. A creature seen for the first time
     * is scheduled 10 ticks ahead.
     */
    private static final java.util.Map<UUID, Long> AUDIO_NEXT =
            new java.util.HashMap<>();
    /**
     * Last head clearance per creature. A change of sign between calls marks a worm crossing the
     * surface.
     */
    private static final java.util.Map<UUID, Float> AUDIO_HEIGHT =
            new java.util.HashMap<>();
    /**
     * Game tick of the last soundscape pass, so several rendered frames within one tick play
     * sounds only once. MIN_VALUE means no pass has run yet.
     */
    private static long audioTick = Long.MIN_VALUE;

    /**
     * Runs once per game tick. For each tracked creature within hearing range, it picks an action
     * and emits at most one sound when the cooldown has run out, or at once when a worm crosses
     * the surface.
     */
    private static void soundscape(Vec3 camera, float partial) {
        Minecraft client = Minecraft.getInstance();
        long tick = client.level.getGameTime();
        if (audioTick == tick) return;
        audioTick = tick;
        for (Track track : TRACKS.values()) {
            StellarCreaturePacket p = track.current;
            // Whales are heard from their current orbit point and worms from their head, the first
            // spine point.
            Vec3 origin = p.whale() ? whalePoint(p, ClientUniverse.renderTick())
                    : p.spine().getFirst();
            Vec3 relative = relative(p, origin, camera, partial);
            // Hearing range in meters: 100,000,000 for whales and 24,000 for worms.
            double range = p.whale() ? 100_000_000.0 : 24_000.0;
            // The scene-space length is scaled by sceneScale into meters. The exception is a worm
            // while the huge world is local, whose relative vector is used unscaled.
            double distance = relative.length()
                    * (p.whale() || !ClientHugeWorld.local() ? ClientUniverse.sceneScale() : 1.0);
            if (distance > range) continue;

            AlienVoice.Action action = p.whale()
                    ? AlienVoice.Action.WHALE_CALL : AlienVoice.Action.WORM_RUMBLE;
            // Worms use the head clearance, where a negative value is below ground. Whales always
            // use 0, so they never register a transition.
            float depth = p.whale() ? 0f : p.clearances().getFirst();
            Float previous = AUDIO_HEIGHT.put(p.id(), depth);
            // A transition needs a previous value whose sign differs from the current one. For
            // example, -3 followed by 0 counts, but the first sighting never does.
            boolean transition = !p.whale() && previous != null
                    && (previous < 0f && depth >= 0f || previous >= 0f && depth < 0f);
            long next = AUDIO_NEXT.computeIfAbsent(p.id(), id -> tick + 10);
            // Surface crossings skip the cooldown so that a breach or a dive sounds on the tick it
            // happens.
            if (!transition && tick < next) continue;
            if (p.whale()) {
                // Whale calls rotate every 400 ticks, offset by the id bits so different whales
                // are out of step. Example: tick 800 with id bits 1 gives floorMod(2 + 1, 3) = 0,
                // which is WHALE_CALL.
                action = switch (Math.floorMod(tick / 400 + p.id().getLeastSignificantBits(), 3)) {
                    case 1 -> AlienVoice.Action.WHALE_BREATH;
                    case 2 -> AlienVoice.Action.WHALE_SWEEP;
                    default -> AlienVoice.Action.WHALE_CALL;
                };
            } else if (transition) action = depth >= 0f
                    ? AlienVoice.Action.WORM_BREACH : AlienVoice.Action.WORM_DIVE;
            else if (depth > 0f) action = AlienVoice.Action.WORM_BITE;
            // Cooldown until the next sound: 400 ticks for whales, 160 for worms.
            AUDIO_NEXT.put(p.id(), tick + (p.whale() ? 400 : 160));
            double meters = distance;
            // The sound source sits 8 blocks from the camera in the creature's direction, so
            // direction is kept while loudness comes from gain.
            Vec3 near = camera.add(relative.normalize().scale(8.0));
            // Gain falls off with distance. A whale at 8,000,000 m gets 0.45 / 2 = 0.225. A worm
            // at 2,200 m gets 0.5, and at 24,000 m about 0.084; worm gain is clamped to 0.035..1.
            float gain = p.whale()
                    ? (float) (0.45 / (1.0 + meters / 8_000_000.0))
                    : (float) Math.clamp(1.0 / (1.0 + meters / 2_200.0), 0.035, 1.0);
            // The third field changes every 20 ticks and wraps at 32.
            AlienSounds.play(new AlienSoundPacket(
                    p.id().getLeastSignificantBits(), action.ordinal(),
                    Math.floorMod(tick / 20, 32), 24f, near, gain));
        }
    }

    /**
     * One whale prepared for this frame: its packet, its camera-relative scene vector, and its
     * distance in AU, which is used for sorting and range checks.
     */
    private record ProjectedWhale(StellarCreaturePacket packet, Vec3 relative,
                                  double distance) {}

    /**
     * Resolvable whales for the current frame, sorted farthest first. It is rebuilt only when a
     * new render event arrives.
     */
    private static List<ProjectedWhale> orderedWhales = List.of();

    public static final ModelLayerLocation WHALE_LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("stellarascent", "stellar_whale"), "main");
    public static final ModelLayerLocation WORM_LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("stellarascent", "planet_eater"), "main");

    /**
     * Baked model roots, assigned when the renderer factories run. They stay null until then, and
     * every draw path checks for that.
     */
    private static ModelPart whale;
    private static ModelPart worm;
    private static ResourceLocation whaleTexture;
    private static ResourceLocation wormTexture;

    /**
     * Registers the layer builders so the two meshes can be baked by name.
     */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WHALE_LAYER, StellarCreatureClient::whaleLayer);
        event.registerLayerDefinition(WORM_LAYER, StellarCreatureClient::wormLayer);
    }

    /**
     * Generates both textures, then registers renderers with an empty model whose shouldRender is
     * always false. The vanilla entity pass therefore draws nothing, and this class draws the
     * creatures from level-stage events instead. Each factory also bakes its layer into the static
     * model field.
     */
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        whaleTexture = texture("whale", true);
        wormTexture = texture("worm", false);
        event.registerEntityRenderer(ModEntities.STELLAR_WHALE.get(), context -> {
            whale = context.bakeLayer(WHALE_LAYER);
            return new MobRenderer<StellarSpaceWhaleEntity, EmptyModel<StellarSpaceWhaleEntity>>(
                    context, new EmptyModel<>(), 0f) {
                @Override public ResourceLocation getTextureLocation(StellarSpaceWhaleEntity e) { return whaleTexture; }
                @Override public boolean shouldRender(StellarSpaceWhaleEntity e, Frustum f, double x, double y, double z) { return false; }
            };
        });
        event.registerEntityRenderer(ModEntities.PLANET_EATER.get(), context -> {
            worm = context.bakeLayer(WORM_LAYER);
            return new MobRenderer<PlanetEaterEntity, EmptyModel<PlanetEaterEntity>>(context, new EmptyModel<>(), 0f) {
                @Override public ResourceLocation getTextureLocation(PlanetEaterEntity e) { return wormTexture; }
                @Override public boolean shouldRender(PlanetEaterEntity e, Frustum f, double x, double y, double z) { return false; }
            };
        });
    }

    /**
     * A model with no animation and no geometry. It exists only to satisfy MobRenderer.
     */
    private static final class EmptyModel<T extends Entity> extends EntityModel<T> {
        @Override public void setupAnim(T e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
        @Override public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {}
    }

    /**
     * Applies one creature packet. A removal drops the track and the draw count and records the
     * id, so fabricated distant entries cannot bring the creature back. Otherwise the previous
     * current packet becomes before.
     */
    public static void receive(StellarCreaturePacket p) {
        if (p.remove()) {
            TRACKS.remove(p.id());
            DRAWN.remove(p.id());
            REMOVED.add(p.id());
            return;
        }
        // A live packet for a removed id clears that record, letting the creature reappear.
        REMOVED.remove(p.id());
        Track old = TRACKS.get(p.id());
        // Out-of-order worm packets are dropped; whale packets are always taken.
        if (old != null && !p.whale() && p.tick() < old.current.tick()) return;
        // Example: the track holds packets at ticks 100 and 110, and a packet at 120 arrives. The
        // track becomes (110, 120). A worm packet at tick 105 would have been dropped.
        TRACKS.put(p.id(), new Track(old == null ? p : old.current, p));
    }

    private static Vec3 vector(Vector3d p) { return new Vec3(p.x, p.y, p.z); }

    private static Vector3d vector(Vec3 p) { return new Vector3d(p.x, p.y, p.z); }

    /**
     * Fraction of the way from before to current at the given tick, clamped so it never
     * extrapolates. Example: ticks 100 and 110 at tick 105 give 0.5. A zero or negative span
     * returns 1, which means current.
     */
    private static double blend(Track t, double tick) {
        long span = t.current.tick() - t.before.tick();
        return span <= 0 ? 1.0 : Math.clamp((tick - t.before.tick()) / span, 0.0, 1.0);
    }

    /**
     * Interpolates each spine point by the blend fraction. When the two packets have different
     * point counts, the newest spine is used as it is.
     */
    private static List<Vec3> spine(Track t, double tick) {
        List<Vec3> a = t.before.spine();
        List<Vec3> b = t.current.spine();
        double f = blend(t, tick);
        if (a.size() != b.size()) return b;
        List<Vec3> result = new ArrayList<>(b.size());
        for (int i = 0; i < b.size(); i++) result.add(a.get(i).lerp(b.get(i), f));
        return result;
    }

    /**
     * Position of the creature's host body in the current system's AU frame. Planet values of 2048
     * and up encode the system and body directly: 2100 gives system 52 / 32 = 1 and body 52 % 32 =
     * 20. Lower values are looked up in the registry.
     */
    private static Vec3 bodyCenter(StellarCreaturePacket p) {
        int system = p.planet() >= 2048
                ? (p.planet() - 2048) / 32 : UniverseRegistry.entry(p.planet()).system();
        int body = p.planet() >= 2048
                ? (p.planet() - 2048) % 32 : UniverseRegistry.entry(p.planet()).body();
        if (system == ClientUniverse.system()) return ClientUniverse.body(body);
        // A whale outside the current system, with at least four spine entries, carries its own
        // motion. Entry 3 holds the source system in x and a tick in y. Entry 1 is a position, and
        // entry 2 is advanced by the elapsed 20-tick steps, clamped to 0..2. The result is shifted
        // from that system's center into the current one.
        if (p.whale() && p.spine().size() >= 4) {
            Vec3 clock = p.spine().get(3);
            return p.spine().get(1)
                    .add(p.spine().get(2).scale(Math.clamp(
                            (ClientUniverse.renderTick() - clock.y) / 20.0, 0.0, 2.0)))
                    .add(ClientUniverse.systemCenter((int) clock.x))
                    .subtract(ClientUniverse.systemCenter(ClientUniverse.system()));
        }
        // Otherwise, a distant-megafauna center is used if one exists. Failing that, the body's
        // orbit is predicted from the catalog simulation, advanced to ClientImpacts.time().
        Vec3 distant = DistantMegafauna.center(p.planet());
        if (distant != null) return distant;
        UniverseCatalog.SystemSpec spec = ClientUniverse.catalog().system(system);
        OrbitalGravity.State state = OrbitPrediction.advance(spec,
                OrbitPrediction.snapshot(spec.createSimulation()), ClientImpacts.time())[body];
        return ClientUniverse.systemCenter(system)
                .subtract(ClientUniverse.systemCenter(ClientUniverse.system()))
                .add(state.x(), state.y(), state.z());
    }

    /**
     * Converts a creature-space point into a camera-relative scene vector. Other rendering and the
     * sound code measure distance and direction from this result.
     */
    private static Vec3 relative(StellarCreaturePacket p, Vec3 point, Vec3 eye, float partial) {
        // A worm on the planet the huge world is locally showing goes through the local body
        // frame, so the result is in blocks.
        if (!p.whale() && ClientHugeWorld.local()
                && p.planet() == ClientUniverse.planet()) {
            Vec3 scene = vector(ClientHugeWorld.frame(partial)
                    .bodyToScene(vector(point)));
            return scene.subtract(eye);
        }
        // In every other case, a worm point is turned by the planet's current orientation, while a
        // whale point is used unrotated. The offset is then converted from blocks to AU and added
        // to the body center. Finally, it is made relative to the observer, rotated into the scene
        // and scaled into scene units by blocksPerAU / sceneScale.
        Vec3 offset = p.whale() ? point : UniverseTravel.rotate(
                HugeBodyRotations.orientation(p.planet(), ClientUniverse.renderTick()), point);
        Vec3 cosmic = bodyCenter(p).add(offset.scale(1.0 / ClientUniverse.blocksPerAU()));
        Vec3 observer = ClientUniverse.renderObserver(eye, partial);
        return UniverseTravel.rotate(ClientUniverse.cosmicToScene(partial), cosmic.subtract(observer))
                .scale(ClientUniverse.blocksPerAU() / ClientUniverse.sceneScale());
    }

    /**
     * Samples the whale's orbit curve from the packet's position and direction, using the first
     * spine point's x as an extra parameter and the ticks elapsed since the packet.
     */
    private static Vec3 whalePoint(StellarCreaturePacket p, double tick) {
        return vector(CreatureOrbit.sample(vector(p.position()), vector(p.direction()),
                p.spine().getFirst().x, tick - p.tick()));
    }

    /** Scene position of the drawn creature (the whale's orbit point or the
     * worm's head), or null when no creature with this id is tracked. */
    public static Vec3 target(UUID id, Vec3 eye, float partial) {
        Track t = TRACKS.get(id);
        if (t == null) return null;
        // A worm's head is sampled 4 ticks behind, the same lag renderDistant uses, so the target
        // lines up with the drawn head.
        return relative(t.current, t.current.whale()
                ? whalePoint(t.current, ClientUniverse.renderTick())
                : spine(t, ClientUniverse.renderTick() - 4.0).getFirst(), eye, partial)
                .add(eye);
    }

    /** Frames this creature was actually drawn in (0 = hidden behind the
     * planet, off-screen, or not streamed here at all). */
    public static int drawnFrames(UUID id) { return DRAWN.getOrDefault(id, 0); }

    // ── Whales: their own depth layer ─────────────────────────────────────
    // Whales are drawn farthest first, each interleaved with the sky ranges
    // behind it, and the depth buffer is cleared after each one.

    public static void renderWhales(RenderLevelStageEvent event, double minimumAU, double maximumAU) {
        // Wraps the whale pass in RenderWorkMeter timing, ending the measurement even if rendering
        // throws.
        long started = RenderWorkMeter.start();
        try { renderWhalesMeasured(event, minimumAU, maximumAU); }
        finally { RenderWorkMeter.end("Whale depth layers", started); }
    }

    private static void renderWhalesMeasured(RenderLevelStageEvent event, double minimumAU, double maximumAU) {
        if (!ClientUniverse.active()) return;
        // Without a baked model, the sky range is still drawn so that it does not go missing.
        if (whale == null) { CollisionSkyRenderer.renderRange(event, minimumAU, maximumAU); return; }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        Vec3 eye = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = ClientUniverse.renderTick();
        // This method runs once per AU range within a frame. The whale list is projected and
        // sorted only on the first call for each event object and reused after that.
        if (whaleFrame != event) {
            whaleFrame = event;
            // Tracked packets take precedence over distant entries. Distant entries fill the gaps
            // unless their id was removed.
            LinkedHashMap<UUID, Track> all = new LinkedHashMap<>(TRACKS);
            for (StellarCreaturePacket p : DistantMegafauna.visible())
                if (!REMOVED.contains(p.id())) all.putIfAbsent(p.id(), new Track(p, p));
            ArrayList<ProjectedWhale> projected = new ArrayList<>();
            for (Track t : all.values()) {
                if (!t.current.whale()) continue;
                StellarCreaturePacket p = t.current;
                Vec3 rel = relative(p, whalePoint(p, time), eye, partial);
                // Only whales whose diameter, in scene units, covers enough pixels are kept.
                if (resolvable(event, rel, p.radius() * 2.0 / ClientUniverse.sceneScale()))
                    projected.add(new ProjectedWhale(p, rel,
                            rel.length() * ClientUniverse.sceneScale() / ClientUniverse.blocksPerAU()));
            }
            // Farthest first, so nearer whales draw over farther ones after each depth clear.
            projected.sort(Comparator.comparingDouble(ProjectedWhale::distance).reversed());
            orderedWhales = List.copyOf(projected);
        }
        // When no whale falls within [minimumAU, maximumAU), the range is only sky.
        boolean relevant = false;
        for (ProjectedWhale p : orderedWhales)
            if (p.distance() >= minimumAU && p.distance() < maximumAU) {
                relevant = true;
                break;
            }
        if (!relevant) {
            CollisionSkyRenderer.renderRange(event, minimumAU, maximumAU);
            return;
        }
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();
        pose.last().pose().set(event.getModelViewMatrix());
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog is pushed out of reach so distant whales are not fogged. The finally block restores
        // the saved values.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);
        boolean drawn = false;
        // Near edge of the sky already drawn; it starts at the far end of the range.
        double trailDepth = maximumAU;
        try {
            for (ProjectedWhale projected : orderedWhales) {
                double distance = projected.distance();
                if (distance < minimumAU || distance >= maximumAU) continue;
                // The sky between this whale and the previous boundary is drawn before the whale,
                // so the whale covers it. Example: for range [1, 10) with whales at 8 and 3, the
                // order is sky 8–10, whale 8, sky 3–8, whale 3, then sky 1–3 after the loop.
                CollisionSkyRenderer.renderRange(event, distance, trailDepth);
                trailDepth = distance;
                StellarCreaturePacket p = projected.packet();
                Vec3 rel = projected.relative();
                Vec3 dir = vector(CreatureOrbit.direction(vector(p.position()),
                        vector(p.direction()), time - p.tick()));
                dir = UniverseTravel.rotate(ClientUniverse.cosmicToScene(partial), dir);
                // Each whale is placed 128 scene units from the camera, whatever its real
                // distance, and its size is scaled by the same factor so its apparent size stays
                // the same. Example: a relative length of 1024 gives a scale of 0.125.
                double scale = 128.0 / Math.max(1.0, rel.length());
                pose.pushPose();
                pose.translate(rel.x * scale, rel.y * scale, rel.z * scale);
                orient(pose, dir);
                // The roll is reduced modulo 2π before the float cast, so large angles keep their
                // precision.
                pose.mulPose(new Quaternionf().rotationZ(
                        (float) (CreatureOrbit.roll(time - p.tick()) % (Math.PI * 2))));
                float size = (float) (p.radius() / ClientUniverse.sceneScale() * 2.0
                        * 16.0 / 52.0 * scale);
                // The negative Y scale turns the model's downward Y axis upward.
                pose.scale(size, -size, size);
                animateWhale(time);
                whale.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(whaleTexture)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                pose.popPose();
                // The whale is flushed on its own so its geometry lands before the depth clear.
                buffers.endBatch();
                // Clear depth so the next, nearer layer draws over this whale.
                RenderSystem.clear(256, Minecraft.ON_OSX);
                drawn = true;
                DRAWN.merge(p.id(), 1, Integer::sum);
            }
            // Draws the nearest remaining sky, from minimumAU up to the last whale drawn, or the
            // whole range if none was drawn.
            CollisionSkyRenderer.renderRange(event, minimumAU, trailDepth);
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            // Restore render state after the cutout batches.
            RenderSystem.depthMask(false);
            RenderSystem.disableDepthTest();
            RenderSystem.enableCull();
        }
    }
    /**
     * Event object last used to build orderedWhales, compared by identity.
     */
    private static RenderLevelStageEvent whaleFrame;

    // ── Worm & distance creatures ─────────────────────────────────────────

    public static void renderDistant(RenderLevelStageEvent event) {
        // Nothing is drawn here while the inner sky is active.
        if (InnerSky.active()) return;
        // Worms are drawn only in the after-solid-blocks stage, once the worm model is baked and
        // the universe is active. The soundscape is driven from here too.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                || worm == null || !ClientUniverse.active()) return;
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        Vec3 eye = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        soundscape(eye, partial);
        // Sampled four ticks behind so the spine interpolates between packets.
        double time = ClientUniverse.renderTick() - 4.0;
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();
        pose.last().pose().set(event.getModelViewMatrix());
        // Distant entries add worms that are not tracked, unless their id was removed.
        LinkedHashMap<UUID, Track> all = new LinkedHashMap<>(TRACKS);
        for (StellarCreaturePacket p : DistantMegafauna.visible())
            if (!p.whale() && !REMOVED.contains(p.id())) all.putIfAbsent(p.id(), new Track(p, p));
        for (Map.Entry<UUID, Track> entry : all.entrySet()) {
            Track t = entry.getValue();
            StellarCreaturePacket p = t.current;
            if (p.whale() || !UniverseRegistry.valid(p.planet())) continue;
            // A worm is drawn only if some point, in either packet, has clearance + radius >= 0.
            // Example: a clearance of -50 with a radius of 60 gives 10, so the worm has emerged.
            // Fully buried worms are skipped.
            boolean emerged = false;
            for (int i = 0; i < p.clearances().size(); i++)
                if (p.clearances().get(i) + p.radius() >= 0.0
                        || i < t.before.clearances().size()
                        && t.before.clearances().get(i) + p.radius() >= 0.0) {
                    emerged = true;
                    break;
                }
            if (!emerged) continue;
            List<Vec3> points = spine(t, time);
            if (points.size() < 2) continue;
            // Skips worms whose 300-block head radius is too small on screen.
            if (!resolvable(event, relative(p, points.getFirst(), eye, partial),
                    300.0 / ClientUniverse.sceneScale())) continue;
            UniverseRegistry.Entry spec = UniverseRegistry.entry(p.planet());
            // Half extent of the planet's huge terrain. Less 128, it is the core radius used for
            // occlusion.
            double half = HugeBody.terrain(spec.spec(), WorldScale.HUGE).halfExtent();
            // The eye position in the planet's body space, in blocks. The local frame maps it
            // directly. Otherwise, the body center is subtracted, the planet orientation is
            // undone, and the result is scaled from AU to blocks.
            Vec3 observer = ClientHugeWorld.local()
                    && p.planet() == ClientUniverse.planet()
                    ? vector(ClientHugeWorld.frame(partial).sceneToBody(vector(eye)))
                    : UniverseTravel.rotate(HugeBodyRotations.orientation(
                    p.planet(), ClientUniverse.renderTick()).conjugate(),
                    ClientUniverse.renderObserver(eye, partial).subtract(bodyCenter(p)))
                    .scale(ClientUniverse.blocksPerAU());
            // Blocks-to-scene factor: 1 for the locally shown planet, 1 / sceneScale otherwise.
            double units = ClientHugeWorld.local()
                    && p.planet() == ClientUniverse.planet()
                    ? 1.0 : 1.0 / ClientUniverse.sceneScale();
            double f = blend(t, time);
            // Interpolate clearances alongside the spine points when both
            // packets carry the same number of them.
            List<Double> clearances = new ArrayList<>();
            // Clearances are read by point index, so the packet must carry at least as many
            // clearances as the spine has points. They are interpolated only when both packets
            // have the same count.
            for (int j = 0; j < points.size(); j++) {
                double cf = t.before.clearances().size() == p.clearances().size()
                        ? t.before.clearances().get(j) * (1.0 - f)
                                + p.clearances().get(j) * f
                        : p.clearances().get(j);
                clearances.add(cf);
            }
            // Level of detail follows how many pixels one cross-section covers.
            double pixels = p.radius() * units
                    / Math.max(1.0, relative(p, points.getFirst(), eye, partial).length())
                    * CameraMonitorClient.renderHeight()
                    * Math.abs(event.getProjectionMatrix().m11());
            int subdivisions = pixels > 24.0 ? 4 : pixels > 6.0 ? 2 : 1;
            List<WormSkin.Ring> rings = WormSkin.build(points.stream().map(
                    StellarCreatureClient::vector).toList(), clearances,
                    p.radius(), subdivisions);
            // Anchor-local skin frame: body axes mapped through the scene transform.
            Vec3 anchor = points.getFirst();
            Vec3 origin = relative(p, anchor, eye, partial);
            // Maps the three unit body axes through relative() at the head to build a linear
            // frame. Each skin vertex then costs a few multiplications instead of a full
            // relative() call.
            SkinView skinView = new SkinView(anchor, origin,
                    relative(p, anchor.add(1.0, 0.0, 0.0), eye, partial).subtract(origin),
                    relative(p, anchor.add(0.0, 1.0, 0.0), eye, partial).subtract(origin),
                    relative(p, anchor.add(0.0, 0.0, 1.0), eye, partial).subtract(origin));
            boolean drawn = false;
            int sides = pixels > 24.0 ? 16 : pixels > 6.0 ? 10 : 6;
            for (int r = 0; r < rings.size() - 1; r++) {
                WormSkin.Ring a = rings.get(r);
                WormSkin.Ring b = rings.get(r + 1);
                // Skips segments where both rings are fully below ground.
                if (Math.max(a.clearance() + a.radius(), b.clearance() + b.radius()) < 0.0) continue;
                // Skips a segment when blockedByCore reports the core sphere, of radius half -
                // 128, between the observer and the ring center.
                if (CreatureOcclusion.blockedByCore(vector(observer), a.center(), half - 128.0)) continue;
                // The creature depth setup runs once per worm, before its first visible segment.
                if (!drawn) HugeSurfaceRenderer.creatureDepth(event, p.planet());
                VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(wormTexture));
                Vec3 point = vector(a.center());
                Vec3 rel = relative(p, point, eye, partial);
                // A segment whose lower ring is closer to the ground than the larger radius gets a
                // clipping consumer. Its plane passes through the ground point under ring a,
                // facing along the surface normal in view space.
                if (Math.min(a.clearance(), b.clearance()) < Math.max(a.radius(), b.radius())) {
                    // The dominant cube face's up direction, in body space, is carried into scene
                    // space by differencing two relative() results.
                    Vector3d normal = CubeSurface.Face.dominant(a.center()).toBody(0.0, 1.0, 0.0);
                    Vec3 n = relative(p, point.add(normal.x, normal.y, normal.z), eye, partial)
                            .subtract(rel).normalize();
                    Vec3 ground = rel.subtract(n.scale(a.clearance() * units));
                    // The same distance compression the skin vertices use, so the clip plane lines
                    // up with them.
                    double compression = WormSkin.compression(ground.length());
                    Vector3f planePoint = event.getModelViewMatrix().transformPosition(new Vector3f(
                            (float) (ground.x * compression),
                            (float) (ground.y * compression),
                            (float) (ground.z * compression)));
                    Vector3f planeNormal = event.getModelViewMatrix().transformDirection(new Vector3f(
                            (float) n.x, (float) n.y, (float) n.z)).normalize();
                    // Plane in the form n·p + d = 0, with d = -n·planePoint.
                    consumer = new GroundClippedConsumer(consumer, planeNormal, -planeNormal.dot(planePoint));
                }
                // Each side gives one quad a_j, b_j, b_j+1, a_j+1. When j + 1 equals sides, the
                // angle is 2π, which closes the tube onto side 0.
                for (int j = 0; j < sides; j++) {
                    skinVertex(consumer, pose, skinView, a, j, sides);
                    skinVertex(consumer, pose, skinView, b, j, sides);
                    skinVertex(consumer, pose, skinView, b, j + 1, sides);
                    skinVertex(consumer, pose, skinView, a, j + 1, sides);
                }
                if (consumer instanceof GroundClippedConsumer clipped) clipped.finish();
                // The mouth is drawn only on the head segment, and only when the head is higher
                // above ground than its radius.
                if (r == 0 && a.clearance() > a.radius()) {
                    pose.pushPose();
                    // Scale the mouth model to the creature radius.
                    double compression = WormSkin.compression(rel.length());
                    pose.translate(rel.x * compression, rel.y * compression, rel.z * compression);
                    // Faces the mouth along the direction from the second spine point to the head.
                    orient(pose, relative(p, points.get(0), eye, partial)
                            .subtract(relative(p, points.get(1), eye, partial)).normalize());
                    float size = (float) (p.radius() * units * 16.0 / 2.8 * compression);
                    pose.scale(size, -size, size);
                    pose.translate(0.0, 0.0, 0.11875);
                    worm.getChild("mouth").render(pose, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
                drawn = true;
            }
            // A worm counts as drawn if at least one segment was emitted.
            if (drawn) DRAWN.merge(p.id(), 1, Integer::sum);
        }
        // One flush covers every worm in the frame.
        buffers.endBatch();
    }

    /**
     * True when the camera is inside the radius. False when the object lies behind the camera by
     * more than its radius. Otherwise true when the projected half-size is at least 0.05 px.
     * Example: radius 1 at distance 10,000, with height 1000 and m11 of 1, gives exactly 0.05.
     */
    private static boolean resolvable(RenderLevelStageEvent event, Vec3 relative, double radius) {
        double distance = relative.length();
        if (distance < radius) return true;
        Vector3f look = event.getCamera().getLookVector();
        if (relative.x * look.x() + relative.y * look.y() + relative.z * look.z() < -radius) return false;
        double angular = radius / distance;
        return angular * CameraMonitorClient.renderHeight()
                * Math.abs(event.getProjectionMatrix().m11()) * 0.5 >= 0.05;
    }

    /** Maps body-space points and directions around an anchor into
     * camera-relative scene space through a linear frame. */
    private record SkinView(Vec3 anchor, Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
        /**
         * A direction is mapped linearly through the three axis vectors. A point is mapped as
         * origin plus the direction of its offset from the anchor.
         */
        Vec3 direction(Vec3 d) { return x.scale(d.x).add(y.scale(d.y)).add(z.scale(d.z)); }
        Vec3 point(Vec3 p) { return origin.add(direction(p.subtract(anchor))); }
    }

    /**
     * Emits one skin vertex at angle index j around a ring. Shade runs from 135 to 245 around the
     * tube. U covers 0..0.8 once per revolution, and V repeats six times along the body within
     * 0..0.48.
     */
    private static void skinVertex(VertexConsumer out, PoseStack pose, SkinView view, WormSkin.Ring ring, int j, int sides) {
        double angle = j * Math.PI * 2.0 / sides;
        Vector3d vertex = ring.vertex(angle);
        Vec3 rel = view.point(vector(vertex));
        double compression = WormSkin.compression(rel.length());
        // The normal is the ring-outward direction, mapped through the frame and renormalised.
        Vec3 normal = view.direction(vector(new Vector3d(vertex).sub(ring.center()).normalize())).normalize();
        int shade = (int) (190.0 + 55.0 * Math.sin(angle));
        out.addVertex(pose.last().pose(), (float) (rel.x * compression), (float) (rel.y * compression), (float) (rel.z * compression))
                .setColor(shade, shade, shade, 255)
                .setUv((float) ((double) j / sides * 0.8), (float) (ring.fraction() * 6.0 % 1.0 * 0.48))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Rotates the model's -Z axis onto dir. Near-zero directions, with squared length up to 1e-3,
     * leave the pose unrotated.
     */
    private static void orient(PoseStack p, Vec3 dir) {
        if (dir.lengthSqr() > 1.0e-3) p.mulPose(new Quaternionf().rotationTo(0f, 0f, -1f, (float) dir.x, (float) dir.y, (float) dir.z));
    }

    /**
     * Swings the tail by up to 0.16 rad, with a period of about 349 ticks (2π / 0.018). The fins
     * move in mirror image around ±0.25. The part names must match whaleLayer.
     */
    private static void animateWhale(double age) {
        float beat = (float) Math.sin(age * 0.018) * 0.16f;
        whale.getChild("tailJoint").xRot = beat;
        whale.getChild("finL").zRot = -0.25f + beat * 0.65f;
        whale.getChild("finR").zRot = 0.25f - beat * 0.65f;
    }

    /** Draws a creature portrait into GUI space with the same meshes. */
    public static void portrait(GuiGraphics g, boolean isWhale, float x, float y, float scale, float yaw, float pitch) {
        // Needs both baked models; it also reads the level's game time.
        if (whale == null || worm == null) return;
        g.flush();
        PoseStack pose = g.pose();
        pose.pushPose();
        // Z of 180 lifts the model in front of the other GUI layers.
        pose.translate(x, y, 180f);
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        double age = Minecraft.getInstance().level.getGameTime();
        if (isWhale) {
            animateWhale(age);
            whale.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(whaleTexture)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        } else {
            // A fixed serpentine spine with a gentle sway.
            ArrayList<Vector3d> points = new ArrayList<>();
            // Sixteen points stepping 0.18 along Z from -1.3 to 1.4. Only X sways with time.
            for (int i = 0; i < 16; i++)
                points.add(new Vector3d(0.15 * Math.sin(i * 0.32 + age * 0.012),
                        0.22 * Math.sin(i * 0.25), -1.3 + i * 0.18));
            // A clearance of 1.0 everywhere keeps every ring above ground, so no segment is
            // treated as buried.
            List<WormSkin.Ring> rings = WormSkin.build(points,
                    Collections.nCopies(points.size(), 1.0), 0.17, 3);
            VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(wormTexture));
            // Identity frame: body coordinates are used directly as pose-space coordinates.
            SkinView view = new SkinView(Vec3.ZERO, Vec3.ZERO,
                    new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
            for (int i = 0; i < rings.size() - 1; i++)
                for (int j = 0; j < 16; j++) {
                    skinVertex(consumer, pose, view, rings.get(i), j, 16);
                    skinVertex(consumer, pose, view, rings.get(i + 1), j, 16);
                    skinVertex(consumer, pose, view, rings.get(i + 1), j + 1, 16);
                    skinVertex(consumer, pose, view, rings.get(i), j + 1, 16);
                }
            pose.pushPose();
            Vector3d head = points.getFirst();
            pose.translate(head.x, head.y, head.z);
            orient(pose, vector(new Vector3d(head).sub(points.get(1)).normalize()));
            // The same radius-to-model conversion (16 / 2.8) that renderDistant uses, applied to
            // the fixed radius of 0.17.
            float size = (float) 0.17 * 16f / 2.8f;
            pose.scale(size, size, size);
            pose.translate(0, 0, 0.11875);
            worm.getChild("mouth").render(pose, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        buffers.endBatch();
        pose.popPose();
    }

    /**
     * Adds or replaces one textured box child and returns it, so sub-parts can be attached.
     */
    private static PartDefinition box(PartDefinition p, String name, int u, int v, float x, float y, float z, float w, float h, float d, PartPose at) {
        return p.addOrReplaceChild(name, CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d), at);
    }

    /**
     * Whale mesh: nine body slices, 4 units apart along Z from -22, widening then narrowing, each
     * 0.48 as tall as it is wide, with a ventral strip. The tail joint at Z 14 carries both
     * flukes. The part names tailJoint, finL and finR are required by animateWhale.
     */
    private static LayerDefinition whaleLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition p = mesh.getRoot();
        for (int i = 0; i < 9; i++) {
            float z = -22 + i * 4;
            float w = new float[]{4, 6, 8, 9, 9, 8, 6, 4, 2}[i];
            float h = w * 0.48f;
            box(p, "body" + i, 0, 0, -w, -h, z, w * 2f, h * 2f, 5, PartPose.ZERO);
            box(p, "ventral" + i, 64, 0, -w * 0.72f, h * 0.55f, z, w * 1.44f, h * 0.55f, 5, PartPose.ZERO);
        }
        PartDefinition tail = box(p, "tailJoint", 0, 0, -2f, -1.5f, 0f, 4f, 3f, 7f, PartPose.offset(0f, 0f, 14f));
        box(tail, "flukeL", 64, 64, 0f, -0.65f, 4f, 12f, 1.3f, 5f, PartPose.rotation(0f, -0.25f, 0f));
        box(tail, "flukeR", 64, 64, -12f, -0.65f, 4f, 12f, 1.3f, 5f, PartPose.rotation(0f, 0.25f, 0f));
        for (int side : new int[]{-1, 1}) {
            PartDefinition fin = box(p, side < 0 ? "finL" : "finR", 64, 64, side < 0 ? -10f : 0f, -0.5f, -2f, 10f, 1.3f, 5f, PartPose.offset(side * 7f, 1f, -5f));
            box(fin, "tip", 64, 64, side < 0 ? -15f : 10f, -0.35f, 0f, 5f, 0.8f, 3f, PartPose.ZERO);
            box(p, "eye" + side, 112, 0, -0.9f, -0.9f, -0.4f, 1.8f, 1.8f, 0.8f, PartPose.offsetAndRotation(side * 5f, -1.2f, -20f, 0f, side * 0.75f, 0f));
            box(p, "pupil" + side, 120, 0, -0.42f, -0.65f, -0.7f, 0.84f, 1.3f, 0.4f, PartPose.offsetAndRotation(side * 5f, -1.2f, -20f, 0f, side * 0.75f, 0f));
        }
        box(p, "dorsal", 0, 64, -0.7f, -6f, 0f, 1.4f, 6f, 6f, PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Worm head piece. The mouth part, with its twelve teeth, is the only child drawn, looked up
     * by name in renderDistant and portrait.
     */
    private static LayerDefinition wormLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition p = mesh.getRoot();
        box(p, "core", 0, 0, -3.7f, -2.8f, -1.7f, 7.4f, 5.6f, 3.4f, PartPose.ZERO);
        box(p, "carapace", 0, 64, -2.8f, -3.8f, -1.4f, 5.6f, 7.6f, 2.8f, PartPose.ZERO);
        for (int side : new int[]{-1, 1}) box(p, "ridge" + side, 64, 64, -0.7f, -1.4f, -1.2f, 1.4f, 2.8f, 2.4f, PartPose.offsetAndRotation(side * 3.4f, -2.6f, 0f, 0f, 0f, side * 0.5f));
        PartDefinition mouth = box(p, "mouth", 112, 16, -2.7f, -2.7f, -2.3f, 5.4f, 5.4f, 0.8f, PartPose.ZERO);
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2.0 / 12.0;
            // Teeth sit on a circle of radius 2.4, each turned a further π/2 about Z.
            box(mouth, "tooth" + i, 112, 32, -0.35f, -0.9f, -0.3f, 0.7f, 1.8f, 0.9f, PartPose.offsetAndRotation((float) Math.cos(a) * 2.4f, (float) Math.sin(a) * 2.4f, -2.6f, 0f, 0f, (float) a + 1.5707964f));
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Builds a 128 × 128 texture in code. Per-pixel noise of -9..9 is added to base colours chosen
     * by region. The patches at x >= 112 match the texture offsets used by the eye, pupil, mouth
     * and tooth boxes. Every 17th diagonal is darkened.
     */
    private static ResourceLocation texture(String name, boolean whale) {
        NativeImage image = new NativeImage(128, 128, true);
        for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
            int noise = Math.floorMod(x * 73471 ^ y * 19391 ^ (x / 5 + y / 4) * 1717, 19) - 9;
            int r = whale ? 24 : 103;
            int g = whale ? 74 : 70;
            int b = whale ? 86 : 45;
            if (whale && x >= 64 && y < 64) { r = 135; g = 164; b = 165; }
            if (!whale && y >= 64) { r = 153; g = 103; b = 59; }
            if (y >= 64 && x >= 64) { r += 20; g += 14; b += 8; }
            if ((x + 2 * y) % 17 == 0) { r -= 12; g -= 12; b -= 12; }
            if (x >= 112 && y < 8) { r = 219; g = 189; b = 93; }
            if (x >= 120 && y < 8) { r = 9; g = 15; b = 20; }
            if (x >= 112 && y >= 16 && y < 28) { r = 35; g = 20; b = 20; }
            if (x >= 112 && y >= 32 && y < 44) { r = 232; g = 212; b = 165; }
            // Each channel is clamped to 0..255 after the noise is added. Red goes in the low byte
            // and blue above green.
            image.setPixelRGBA(x, y, 0xff000000 | Math.clamp(b + noise, 0, 255) << 16 | Math.clamp(g + noise, 0, 255) << 8 | Math.clamp(r + noise, 0, 255));
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("stellarascent", "generated/" + name + "_v3");
        // The texture is registered under a fixed id, so calling this again replaces the earlier
        // texture.
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
        return id;
    }

    /**
     * Clears every track, counter, sound schedule and frame cache, then resets GiantAlienClient
     * too.
     */
    public static void reset() {
        TRACKS.clear();
        DRAWN.clear();
        REMOVED.clear();
        AUDIO_NEXT.clear();
        AUDIO_HEIGHT.clear();
        audioTick = Long.MIN_VALUE;
        whaleFrame = null;
        orderedWhales = List.of();
        GiantAlienClient.reset();
    }

    /** Draws the distant creatures at the lowest priority, after the other
     * handlers of the render stage. */
    @EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
    public static final class Events {
        /**
         * Registered on the game event bus, unlike the outer class, at the lowest priority.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void render(RenderLevelStageEvent e) { renderDistant(e); }
    }

    private StellarCreatureClient() {}
}
