/*
 * Draws damage effects on the client for broken thrusters: a translucent crack shell over the
 * block, smoke puffs at a controller's nozzle, and tumbling cobblestone debris for each recent
 * strike. `strike` records an incoming strike packet with the current game time and plays impact
 * sounds at its position. `render` runs once per frame at the after-entities stage. It walks the
 * tracked thrusters and then the recorded strikes, maps ship-local positions through the ship's
 * interpolated render pose, and culls anything beyond 192 blocks. It then flushes the crack and
 * smoke batches. Both entry points call `world()` first, which clears the static strike list
 * whenever the client level object changes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ThrusterStrikePacket;
import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ThrusterDamageRenderer {
    /**
     * Crack and smoke layers use the translucent entity render type and are flushed explicitly at
     * the end of `render`.
     */
    static final RenderType CRACKS = RenderType.entityTranslucent(
            ResourceLocation.fromNamespaceAndPath("stellarascent",
                    "textures/effect/thruster_cracks.png"));
    static final RenderType SMOKE = RenderType.entityTranslucent(
            ResourceLocation.fromNamespaceAndPath("stellarascent",
                    "textures/effect/thruster_smoke.png"));

    /**
     * `start` is the client game time, in whole ticks, when the strike packet was handled.
     */
    private record Strike(ThrusterStrikePacket packet, double start) {
    }

    /**
     * Filled by `strike` and pruned in `render` once an entry is more than 32 ticks old, so the
     * list stays short.
     */
    private static final List<Strike> strikes = new ArrayList<>();
    private static ClientLevel world;
    /**
     * Draw counters accumulate from class load; `world()` does not reset them, so they span level
     * changes.
     */
    private static long crackFrames;
    private static long smokeFrames;
    private static long debrisFrames;

    public static long crackFrames() {
        return crackFrames;
    }

    public static long smokeFrames() {
        return smokeFrames;
    }

    public static long debrisFrames() {
        return debrisFrames;
    }

    /**
     * Detects a level change by reference comparison with the cached level. On a change it drops
     * all recorded strikes and every tracked client-side thruster that belongs to a different
     * level; server-side entities are left in the list.
     */
    private static void world() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            world = level;
            strikes.clear();
            ThrusterFailures.loaded().removeIf(be -> be.getLevel() != null &&
                    be.getLevel().isClientSide && be.getLevel() != level);
        }
    }

    public static void strike(ThrusterStrikePacket p) {
        // Runs the level-change check first, so a strike from the new level is not wiped by a
        // later reset.
        world();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        strikes.add(new Strike(p, mc.level.getGameTime()));
        ClientSubLevelContainer c = SubLevelContainer.getContainer(mc.level);
        // With no container, or no sub-level with that id, the block position is used as plain
        // world coordinates.
        SubLevel body = c == null ? null : c.getSubLevel(p.ship());
        // The sound goes at the block centre (+0.5 on each axis); on a ship the full-tick render
        // pose maps it into world space.
        Vector3d at = body instanceof ClientSubLevel ship
                ? ship.renderPose(1.0F).transformPosition(new Vector3d(
                p.pos().getX() + 0.5, p.pos().getY() + 0.5, p.pos().getZ() + 0.5))
                : new Vector3d(p.pos().getX() + 0.5,
                p.pos().getY() + 0.5, p.pos().getZ() + 0.5);
        // Two layered local sounds: an anvil landing pitched up to 1.6 and stone breaking pitched
        // down to 0.7.
        mc.level.playLocalSound(at.x, at.y, at.z,
                SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.9F, 1.6F, false);
        mc.level.playLocalSound(at.x, at.y, at.z,
                SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.0F, 0.7F, false);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // This event fires for many stages per frame; drawing only at after-entities keeps each
        // effect to one draw per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        world();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // `now` is fractional game time in ticks, so the smoke and debris animations move smoothly
        // between ticks.
        float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        Vec3 eye = e.getCamera().getPosition();
        // Every translation below is relative to the camera eye, because the pose stack starts at
        // identity in camera space.
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Remove dead or out-of-scene tracked thrusters before rendering.
        ThrusterFailures.loaded().removeIf(entity ->
                entity.getLevel() == null || (entity.getLevel().isClientSide &&
                        (entity.isRemoved() || entity.getLevel() != mc.level)));

        for (AbstractThrusterBlockEntity be : ThrusterFailures.loaded()) {
            if (be.getLevel() != mc.level || !ThrusterFailures.broken(be)) {
                continue;
            }
            // Thrusters on ships that are currently hidden draw no damage effects.
            SubLevel body = Sable.HELPER.getContaining(mc.level, be.getBlockPos());
            // A thruster outside any ship (body null) is still drawn in world coordinates. One
            // inside a sub-level is drawn only if that sub-level is a client ship that
            // `HugeShipFrames` reports visible.
            if (body != null && (!(body instanceof ClientSubLevel) ||
                    !HugeShipFrames.visible(body.getUniqueId()))) {
                continue;
            }
            BlockPos p = be.getBlockPos();
            // Uses the block's minimum corner, not its centre, because the crack shell spans 0..1
            // from that corner.
            Vector3d at = new Vector3d(p.getX(), p.getY(), p.getZ());
            Quaternionf orientation = new Quaternionf();
            if (body instanceof ClientSubLevel ship) {
                Pose3dc transform = ship.renderPose(partial);
                at = transform.transformPosition(at);
                orientation.set(transform.orientation());
            }
            // Squared-distance cull: 192 * 192 = 36864, i.e. anything farther than 192 blocks from
            // the eye is skipped.
            if (at.distanceSquared(eye.x, eye.y, eye.z) > 192 * 192) {
                continue;
            }
            pose.pushPose();
            pose.translate(at.x - eye.x, at.y - eye.y, at.z - eye.z);
            pose.mulPose(orientation);
            // Damage shrinks as the fault's progress grows; for example, progress 0.25 gives
            // damage 0.75. It scales both crack and smoke opacity.
            float damage = 1.0F - ThrusterFailures.fault(be).progress(now);
            cracks(pose, buffers.getBuffer(CRACKS), damage);
            crackFrames++;
            // Only the controller block emits smoke. The nozzle position has the block coordinates
            // subtracted, so puffs are placed relative to the block corner where the pose now
            // sits.
            if (be.isController()) {
                Vec3 nozzle = be.getParticleDebugNozzlePositionLocal();
                Vec3 exhaust = be.getParticleDebugExhaustDirectionLocal();
                for (int i = 0; i < 6; i++) {
                    // Each of the six puffs loops on a 37-tick cycle, offset by 7 ticks per puff
                    // and by the block's hash, then converted to seconds (0 to 1.8). Example: now
                    // = 100, i = 0, hash offset 5 gives 105 % 37 = 31 → age 1.55.
                    double age = ((now + i * 7 + Math.floorMod(p.hashCode(), 37)) % 37) / 20.0;
                    // Gives each puff its own angle so the six drift apart sideways as they age.
                    double phase = i * 2.399963 + Math.floorMod(p.hashCode(), 31);
                    // Puffs grow from 0.13 at birth to about 0.42 at age 1.8.
                    double size = 0.13 + age * 0.16;
                    double x = nozzle.x - p.getX() + exhaust.x * age * 0.45 +
                            Math.cos(phase) * age * 0.22;
                    double y = nozzle.y - p.getY() + exhaust.y * age * 0.45 +
                            Math.sin(phase) * age * 0.22;
                    double z = nozzle.z - p.getZ() + exhaust.z * age * 0.45 +
                            Math.cos(phase * 1.7) * age * 0.22;
                    pose.pushPose();
                    pose.translate(x, y, z);
                    // Undoing the ship orientation before applying the camera rotation leaves the
                    // quad facing the camera whatever the ship's attitude.
                    pose.mulPose(new Quaternionf(orientation).conjugate()
                            .mul(e.getCamera().rotation()));
                    // Opacity fades linearly with age, times 0.65 and the damage factor; at age
                    // 1.55 with damage 1 it is about 0.11.
                    quad(pose, buffers.getBuffer(SMOKE), (float) size,
                            (float) ((1.0 - age / 1.85) * 0.65 * damage));
                    pose.popPose();
                    smokeFrames++;
                }
            }
            pose.popPose();
        }

        ClientSubLevelContainer c = SubLevelContainer.getContainer(mc.level);
        for (Strike strike : strikes) {
            // Age in seconds; debris is shown only for the first 1.5 s of a strike.
            double age = (now - strike.start) / 20.0;
            if (age < 0 || age > 1.5) {
                continue;
            }
            BlockPos p = strike.packet.pos();
            // The ship is looked up by the id carried in the packet, unlike the thruster loop,
            // which finds the sub-level from the block position.
            SubLevel body = c == null ? null : c.getSubLevel(strike.packet.ship());
            // Debris from strikes on hidden ships is not drawn.
            if (body != null && !HugeShipFrames.visible(body.getUniqueId())) {
                continue;
            }
            Vector3d at = new Vector3d(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            Quaternionf orientation = new Quaternionf();
            if (body instanceof ClientSubLevel ship) {
                Pose3dc transform = ship.renderPose(partial);
                at = transform.transformPosition(at);
                orientation.set(transform.orientation());
            }
            if (at.distanceSquared(eye.x, eye.y, eye.z) > 192 * 192) {
                continue;
            }
            // Seeding with the packet's seed gives the same flight direction for a strike on every
            // frame.
            Random random = new Random(strike.packet.seed());
            Vector3d direction = new Vector3d(random.nextDouble() - 0.5,
                    random.nextDouble() - 0.5, random.nextDouble() - 0.5).normalize();
            pose.pushPose();
            pose.translate(at.x - eye.x, at.y - eye.y, at.z - eye.z);
            pose.mulPose(orientation);
            // The debris flies outward 0.8 + 4 × age blocks from the block centre, reaching 6.8
            // blocks at age 1.5.
            pose.translate(direction.x * (0.8 + age * 4.0),
                    direction.y * (0.8 + age * 4.0), direction.z * (0.8 + age * 4.0));
            pose.mulPose(new Quaternionf().rotateXYZ(
                    (float) (age * 5.0), (float) (age * 9.0), (float) (age * 3.0)));
            // Size holds at 0.22 until age 1.1, then shrinks linearly to zero at 1.5; at age 1.3
            // it is 0.22 × 0.5 = 0.11.
            float size = (float) (0.22 * (1.0 - Math.clamp((age - 1.1) / 0.4, 0.0, 1.0)));
            pose.scale(size, size, size);
            // Shifts the unit block model so its centre sits on the pivot, so rotation and scaling
            // happen about the middle of the block.
            pose.translate(-0.5, -0.5, -0.5);
            mc.getBlockRenderer().renderSingleBlock(Blocks.COBBLESTONE.defaultBlockState(),
                    pose, buffers, 0x00F000F0, OverlayTexture.NO_OVERLAY);
            pose.popPose();
            debrisFrames++;

        }
        // Entries older than 32 ticks are dropped; debris stopped drawing after 30 ticks (1.5 s),
        // so nothing visible is lost.
        strikes.removeIf(s -> now - s.start > 32.0);
        // Flushing here draws the crack and smoke geometry during this stage rather than leaving
        // it to a later batch flush.
        buffers.endBatch(CRACKS);
        buffers.endBatch(SMOKE);
    }

    /**
     * Builds six quads on a cube slightly larger than the block (-0.003 to 1.003) so the texture
     * sits just outside the block faces. Alpha follows smoothstep of damage: 0.5 → 0.5, 0.25 →
     * about 0.16, 1 → 1.
     */
    static void cracks(PoseStack pose, VertexConsumer out, float damage) {
        float crackAlpha = damage * damage * (3.0F - 2.0F * damage);
        float lo = -0.003F;
        float hi = 1.003F;
        float[][][] faces = {
                {{lo, lo, lo}, {lo, hi, lo}, {hi, hi, lo}, {hi, lo, lo}},
                {{hi, lo, hi}, {hi, hi, hi}, {lo, hi, hi}, {lo, lo, hi}},
                {{lo, lo, hi}, {lo, hi, hi}, {lo, hi, lo}, {lo, lo, lo}},
                {{hi, lo, lo}, {hi, hi, lo}, {hi, hi, hi}, {hi, lo, hi}},
                {{lo, hi, lo}, {lo, hi, hi}, {hi, hi, hi}, {hi, hi, lo}},
                {{lo, lo, hi}, {lo, lo, lo}, {hi, lo, lo}, {hi, lo, hi}}};
        Direction[] normals = {Direction.NORTH, Direction.SOUTH, Direction.WEST,
                Direction.EAST, Direction.UP, Direction.DOWN};

        for (int f = 0; f < 6; f++) {
            // The four vertices of each face take UVs (0,1), (0,0), (1,0), (1,1) in order, mapping
            // the whole texture onto every face.
            for (int i = 0; i < 4; i++) {
                float[] v = faces[f][i];
                out.addVertex(pose.last(), v[0], v[1], v[2])
                        .setColor(255, 255, 255, (int) (255.0F * crackAlpha))
                        .setUv(i < 2 ? 0.0F : 1.0F, i == 0 || i == 3 ? 1.0F : 0.0F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0x00F000F0)
                        .setNormal(pose.last(), normals[f].getStepX(),
                                normals[f].getStepY(), normals[f].getStepZ());
            }
        }
    }

    /**
     * Emits a grey square in the local XY plane, facing +Z, with half-width `size`; alpha is
     * clamped to 0..1 because the smoke fade can go negative.
     */
    static void quad(PoseStack pose, VertexConsumer out, float size, float alpha) {
        float[][] corners = {{-size, -size}, {size, -size}, {size, size}, {-size, size}};
        for (int i = 0; i < 4; i++) {
            out.addVertex(pose.last(), corners[i][0], corners[i][1], 0.0F)
                    .setColor(150, 150, 150, (int) (255.0F * Math.clamp(alpha, 0.0F, 1.0F)))
                    .setUv(i == 0 || i == 3 ? 0.0F : 1.0F, i < 2 ? 1.0F : 0.0F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F000F0)
                    .setNormal(pose.last(), 0.0F, 0.0F, 1.0F);
        }
    }

    private ThrusterDamageRenderer() {
    }
}
