/*
 * Client-side state and drawing for the scanner's fan-shaped beam. Scan packets handled by receive
 * are stored per player UUID. owner links each held stack to its entity, because render receives
 * only the stack. state merges a remote scan, or the local player's ongoing item use, into one
 * Scan. age, visibility and smooth turn that Scan into the deploy, fade and sweep values used by
 * displayPhase, aimWeight, illumination and render. render saves the beam's world-space origin and
 * axes in PROJECTIONS so illumination can reuse them for two ticks. world(), tick and logout clear
 * or prune the maps when the level changes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ScannerProjectionPacket;
import com.obrolio.stellarascent.world.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ScannerProjectionClient {
    /**
     * progress is the scan tick count at the moment of stamping, tick is the fractional time of
     * that stamp, and stopped is the cancel time, or -1 while the scan is still running.
     */
    private record Scan(
            int progress,
            boolean offhand,
            float range,
            double tick,
            double stopped) {}

    /**
     * origin plus three points across the beam's far edge, with a light strength that peaks at 1.
     */
    record Illumination(Vec3 origin, List<Vec3> edges, double strength) {}

    /**
     * World-space emitter position and unit beam axes taken from the last item render, stamped
     * with the time of capture.
     */
    private record Projection(
            boolean offhand,
            double tick,
            Vec3 origin,
            Vec3 forward,
            Vec3 across) {}

    /**
     * Keyed by player UUID; tick drops entries older than 25 ticks or fully faded.
     */
    private static final Map<UUID, Scan> SCANS = new HashMap<>();
    /**
     * Weak keys let an entry vanish once its stack is unreferenced elsewhere, and weak values keep
     * the map from holding entities alive.
     */
    private static final Map<ItemStack, WeakReference<LivingEntity>> OWNERS =
            new WeakHashMap<>();
    private static final Map<UUID, Projection> PROJECTIONS = new HashMap<>();
    /**
     * Level last seen by world(); a different level clears all three maps.
     */
    private static ClientLevel level;
    /**
     * Incremented by render and read by ScannerProjectionValidation as evidence that beams were
     * drawn.
     */
    public static int firstPersonDraws;
    public static int otherPlayerDraws;
    /**
     * Beam direction from the last draw for a non-local player, after the item pose transform is
     * applied.
     */
    static Vec3 remoteDirection = Vec3.ZERO;

    /**
     * Game time plus partial tick, so the value is fractional between ticks; 0 when no level is
     * loaded.
     */
    private static double now() {
        var minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0
                : minecraft.level.getGameTime()
                        + minecraft.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /**
     * An active packet replaces the entry with the packet's progress, stamped now, with stopped =
     * -1. An inactive packet matters only if an entry exists: it freezes progress at the current
     * extrapolated age and sets stopped to now, which starts the 4-tick fade. Example: progress 10
     * stamped at 100 and stopped at 103 gives Scan(13, …, 103, 103).
     */
    public static void receive(ScannerProjectionPacket packet) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        // Runs first so an entry left from a previous level is not updated.
        world();
        var previous = SCANS.get(packet.player());
        var time = now();
        if (packet.active()) {
            SCANS.put(packet.player(), new Scan(
                    packet.progress(), packet.offhand(), packet.range(), time, -1));
        } else if (previous != null) {
            SCANS.put(packet.player(), new Scan(
                    (int) age(previous, time), previous.offhand, previous.range,
                    time, time));
        }
    }

    private static void world() {
        var current = Minecraft.getInstance().level;
        if (level != current) {
            SCANS.clear();
            OWNERS.clear();
            PROJECTIONS.clear();
            level = current;
        }
    }

    /**
     * The hand checks compare references, so the exact stack instance must be held in one of the
     * two hands; otherwise nothing is recorded.
     */
    public static void owner(ItemStack stack, LivingEntity entity) {
        if (entity == null || !stack.is(ModItems.ALIEN_SCANNER.get())
                || entity.getMainHandItem() != stack
                        && entity.getOffhandItem() != stack) return;
        OWNERS.put(stack, new WeakReference<>(entity));
    }

    private static double age(Scan scan, double time) {
        // Extrapolates at most 6 ticks past the last packet and never backward, then clamps to
        // 0..40. Example: progress 12 read 3.5 ticks later gives 15.5, and read 10 ticks later
        // gives 18.
        return Math.clamp(scan.progress
                + Math.min(6, Math.max(0, time - scan.tick)),
                0, 40);
    }

    private static double visibility(Scan scan, double time) {
        // Stays 1 while running; after a stop it falls linearly to 0 over 4 ticks, so 2 ticks
        // after the stop it is 0.5.
        return scan.stopped < 0 ? 1
                : Math.clamp(1 - (time - scan.stopped) / 4.0, 0, 1);
    }

    private static Scan state(LivingEntity entity, ItemStack stack) {
        // Returns null for a null entity, so render can pass an owner that has been collected.
        if (entity == null || !stack.is(ModItems.ALIEN_SCANNER.get())) return null;
        world();
        var scan = SCANS.get(entity.getUUID());
        // A packet scan counts only if it is under 25 ticks old, still visible, and the hand it
        // names holds this very stack, so the other hand's stack reports inactive.
        if (scan != null && now() - scan.tick < 25
                && visibility(scan, now()) > 0
                && (scan.offhand ? entity.getOffhandItem() : entity.getMainHandItem()) == stack) {
            return scan;
        }
        // Fallback for the local player before any packet arrives: progress is 40 minus the
        // remaining use ticks, so 30 remaining gives 10, and range is fixed at 8.
        if (entity == Minecraft.getInstance().player
                && ScannerFeedback.locallyScanning()
                && entity.isUsingItem() && entity.getUseItem() == stack) {
            return new Scan(Math.clamp(
                    40 - entity.getUseItemRemainingTicks(),
                    0, 40),
                    entity.getOffhandItem() == stack, 8, now(), -1);
        }
        return null;
    }

    public static boolean active(LivingEntity entity, ItemStack stack) {
        return state(entity, stack) != null;
    }

    public static float displayPhase(LivingEntity entity, ItemStack stack) {
        var scan = state(entity, stack);
        if (scan == null) return 0;
        var age = age(scan, now());
        // Maps sweep phase 0, 1 or 2 to 0.1, 0.3 or 0.5, and returns 0 when inactive. Example: age
        // 9 gives floor(2.25) = 2, then phase 2, then 0.5.
        return (float) (0.1 + 0.2 * phase(age));
    }

    // Sweep display cycles 0, 1, 2, 1 every four ticks.
    private static int phase(double age) {
        // Age 0–3.99 gives 0, 4–7.99 gives 1, 8–11.99 gives 2 and 12–15.99 gives 1, then the cycle
        // repeats from 16.
        return new int[] {0, 1, 2, 1}[(int) Math.floor(Math.max(0, age) / 4.0) % 4];
    }

    public static float aimWeight(LivingEntity entity, ItemStack stack) {
        var scan = state(entity, stack);
        if (scan == null) return 0;
        var age = age(scan, now());
        // Eases from 0 to 1 over the first 5 ticks of age, scaled by fade; age 2.5 gives
        // smooth(0.5) = 0.5.
        return (float) (smooth(age / 5.0)
                * visibility(scan, now()));
    }

    /**
     * Smoothstep 3v² − 2v³ on the clamped input; 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smooth(double value) {
        value = Math.clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }

    static Illumination illumination(LivingEntity entity) {
        // Prefers the main hand if it is scanning, otherwise tries the offhand, which state
        // rejects if it is not scanning either.
        var stack = active(entity, entity.getMainHandItem())
                ? entity.getMainHandItem() : entity.getOffhandItem();
        var scan = state(entity, stack);
        if (scan == null) return null;
        var time = now();
        var age = age(scan, time);
        var deploy = smooth(age / 8.0);
        var projected = PROJECTIONS.get(entity.getUUID());
        Vec3 origin, forward, across;
        // A render projection for the same hand under 2 ticks old wins; otherwise the emitter is
        // rebuilt from the eye and look vector.
        if (projected != null && projected.offhand == scan.offhand
                && time - projected.tick < 2) {
            origin = projected.origin;
            forward = projected.forward;
            across = projected.across;
        } else {
            var look = entity.getLookAngle();
            // Horizontal unit vector perpendicular to the yaw direction.
            across = new Vec3(
                    Math.cos(Math.toRadians(entity.getYRot())),
                    0,
                    Math.sin(Math.toRadians(entity.getYRot())));
            var up = look.cross(across).normalize();
            // Places the emitter 0.4 ahead, 0.25 down and 0.22 to the side, with the side mirrored
            // for the offhand.
            origin = entity.getEyePosition().add(look.scale(0.4))
                    .subtract(up.scale(0.25))
                    .add(across.scale(scan.offhand ? -0.22 : 0.22));
            // With deploy 0 the pitch is π/2, so forward is −up. With deploy 1 it is near 0, so
            // forward is near look, with a ±0.17 rad wobble every 16 ticks of age.
            var pitch = (1 - deploy) * Math.PI / 2
                    - deploy * 0.17
                            * Math.cos(age * Math.PI / 8.0);
            forward = look.scale(Math.cos(pitch)).subtract(up.scale(Math.sin(pitch)));
        }
        // Capped at 8, grows from 15% to 100% with deploy, and shrinks by up to 18% over the same
        // 16-tick wobble. Example: deploy 1 at age 8 gives cos π = −1, so the factor is 0.82 and
        // the range is 6.56.
        var range = Math.min(8.0F, scan.range)
                * (0.15 + 0.85 * deploy)
                * (1 - 0.18 * deploy
                        * (0.5 - 0.5 * Math.cos(age * Math.PI / 8.0)));
        // Spread grows from 2.5% to 27.5% of range as deploy goes from 0 to 1.
        var width = range * (0.025 + 0.25 * deploy);
        var center = origin.add(forward.scale(range));
        return new Illumination(origin, List.of(
                center.subtract(across.scale(width * 0.75)),
                center,
                center.add(across.scale(width * 0.75))),
                smooth(age / 5.0) * visibility(scan, time)
                        * (0.85
                                + 0.15
                                        * Math.pow(Math.sin(age * Math.PI / 4.0), 2)));
    }

    /**
     * Treats the pose-transformed point as camera-relative and adds the camera position to get a
     * world position.
     */
    private static Vec3 scenePoint(Matrix4f pose, Vec3 point) {
        var transformed = pose.transformPosition(new Vector3f(
                (float) point.x,
                (float) point.y,
                (float) point.z));
        var camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        return camera.getPosition().add(transformed.x, transformed.y, transformed.z);
    }

    public static void render(ItemStack stack, ItemDisplayContext context,
            PoseStack poseStack, MultiBufferSource buffers) {
        // Only first-person and third-person hand contexts draw, so GUI, ground and frame renders
        // are skipped.
        if (!context.firstPerson() && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) return;
        var owner = OWNERS.get(stack);
        var entity = owner == null ? null : owner.get();
        var scan = state(entity, stack);
        if (scan == null) return;
        var age = age(scan, now());
        var fade = visibility(scan, now());
        var deploy = smooth(age / 8.0);
        // Length of the posed unit z axis. Lengths in blocks are divided by it so the beam keeps
        // its world size whatever the item model's scale.
        var modelScale = new Vector3f(0, 0, 1)
                .mulDirection(poseStack.last().pose()).length();
        // Bails out on a degenerate or non-finite pose, which would otherwise divide by near zero.
        if (!Double.isFinite(modelScale) || modelScale < 1.0E-3) return;
        var range = Math.min(8.0F, scan.range) / modelScale
                * (0.15 + 0.85 * deploy);
        // Skips drawing while the beam is too short in model units, checked before the breathing
        // shrink.
        if (range < 0.08) return;
        range *= 1 - 0.18 * deploy
                * (0.5 - 0.5 * Math.cos(age * Math.PI / 8.0));
        // Emitter position in the item model's own unit coordinates.
        var origin = new Vec3(0.5, 0.421875, 0.313750);
        var pitch = (1 - deploy) * Math.PI / 2
                - deploy * 0.17
                        * Math.cos(age * Math.PI / 8.0);
        // Pitch π/2 points down −y; pitch 0 points along −z.
        var forward = new Vec3(0, -Math.sin(pitch), -Math.cos(pitch));
        var across = new Vec3(1, 0, 0);
        var up = forward.cross(across);
        var thickness = up.scale(range * 0.025);
        var width = range * (0.025 + 0.25 * deploy);
        // sin² pulse between 0.65 and 1.0, repeating every 4 ticks of age.
        var phase = 0.65 + 0.35 * Math.sin(age * Math.PI / 4.0)
                * Math.sin(age * Math.PI / 4.0);
        var strength = phase * fade;
        var consumer = buffers.getBuffer(ScannerProjectionRenderType.BEAM);
        var pose = poseStack.last().pose();
        var source = scenePoint(pose, origin);
        // Records the world-space frame for illumination only when the emitter lies within 2
        // blocks of the owner's eyes.
        if (source.distanceToSqr(entity.getEyePosition()) < 4) {
            PROJECTIONS.put(entity.getUUID(), new Projection(
                    scan.offhand, now(), source,
                    scenePoint(pose, origin.add(forward)).subtract(source).normalize(),
                    scenePoint(pose, origin.add(across)).subtract(source).normalize()));
        }

        // Twelve slices span the fan from −1 to +1 half-widths in steps of 1/6; i = 0 covers
        // −1..−5/6 and i = 11 covers 5/6..1.
        for (var i = 0; i < 12; i++) {
            var left = i / 6.0 - 1;
            var right = (i + 1) / 6.0 - 1;
            var center = origin.add(forward.scale(range));
            var a = center.add(across.scale(width * left));
            var b = center.add(across.scale(width * right));
            // Centre slices are brightest; the outermost slice, whose midpoint is at 11/12, gets
            // about 0.5.
            var shade = 1 - 0.55 * Math.abs((left + right) * 0.5);
            var glow = (int) (55 * strength * shade);
            // Top and bottom faces of the fan, each a triangle formed by repeating origin. The
            // winding is reversed between the two, and culling is off in BEAM anyway.
            quad(consumer, pose, origin, a.add(thickness), b.add(thickness),
                    origin, glow);
            quad(consumer, pose, origin, b.subtract(thickness), a.subtract(thickness),
                    origin, glow);
            quad(consumer, pose, a.subtract(thickness), b.subtract(thickness),
                    b.add(thickness), a.add(thickness), (int) (24 * strength));
            // Bright rim along the far edge with a fixed 0.025-block half-thickness, independent
            // of range.
            var top = forward.scale(0.025 / modelScale);
            quad(consumer, pose, a.subtract(top), b.subtract(top),
                    b.add(top), a.add(top), (int) (180 * strength));
            // Slices 0, 3, 6 and 9 also get a thin ray from 30% of the range out to their left
            // edge point.
            if (i % 3 == 0) {
                var tip = origin.add(forward.scale(range * 0.3))
                        .add(across.scale(width * left * 0.3));
                var side = across.scale(0.007 / modelScale);
                quad(consumer, pose, tip.subtract(side), a.subtract(side),
                        a.add(side), tip.add(side), (int) (35 * strength));
            }
        }

        // Small square at the emitter, drawn in the model's xy plane.
        var marker = 0.045;
        var axisX = new Vec3(marker, 0, 0);
        var axisY = new Vec3(0, marker, 0);
        quad(consumer, pose, origin.subtract(axisX).subtract(axisY),
                origin.add(axisX).subtract(axisY), origin.add(axisX).add(axisY),
                origin.subtract(axisX).add(axisY), (int) (160 * strength));
        // The first-person count includes the local player. remoteDirection is set only for other
        // entities drawn in third person.
        if (context.firstPerson()) firstPersonDraws++;
        else if (entity != Minecraft.getInstance().player) {
            otherPlayerDraws++;
            remoteDirection = new Vec3(new Vector3f((float) forward.x, (float) forward.y,
                    (float) forward.z).mulDirection(pose).normalize());
        }
    }

    private static void quad(VertexConsumer consumer, Matrix4f pose,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int alpha) {
        // Four vertices in order form one QUADS primitive in a fixed cyan colour; only alpha
        // varies.
        for (var point : List.of(a, b, c, d)) {
            consumer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                    .setColor(72, 225, 225, alpha);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Also catches a level change that happens without a packet or render.
        world();
        var time = now();
        // Same 25-tick and faded rules as state, so pruning never removes an entry state would
        // still accept.
        SCANS.entrySet().removeIf(entry -> time - entry.getValue().tick > 25
            || visibility(entry.getValue(), time) <= 0);
        PROJECTIONS.entrySet().removeIf(entry ->
            time - entry.getValue().tick > 25);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        SCANS.clear();
        OWNERS.clear();
        PROJECTIONS.clear();
        // Setting level to null makes the next world() call treat any level as new.
        level = null;
    }

    private ScannerProjectionClient() {}
}
