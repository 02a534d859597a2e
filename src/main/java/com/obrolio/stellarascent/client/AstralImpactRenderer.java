/*
 * Draws client-side impact and blast effects sent in packets and plays a sound that follows each
 * one. receive checks the packet, resolves its point, keeps at most 32 effects, starts camera
 * shake and an ImpactSound, and bumps counters. render, at the AFTER_ENTITIES stage, draws each
 * live effect with line geometry and block models: a flash sphere for the first 0.85 s, a ring
 * facing the camera, and tumbling debris. position moves a packet's point linearly by its velocity
 * and, for packets on a planet surface, moves it from the frame it was emitted in into the
 * client's current frame. world resets effects and counters whenever the client level object
 * changes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AstralImpactPacket;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.portal.PortalSounds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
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
public final class AstralImpactRenderer {
    /**
     * start is the client game time, in ticks, when the packet arrived.
     */
    private record Effect(AstralImpactPacket packet, double start) {}

    /**
     * Shared by receive and render and capped at 32, with the oldest dropped first.
     */
    private static final ArrayList<Effect> effects = new ArrayList<>();
    /**
     * Held only for an identity comparison with the client level; ImpactSound makes the same
     * check.
     */
    private static Object world;
    private static long blasts;
    private static long impacts;
    private static long blastFrames;
    private static long debrisFrames;
    private static long sounds;

    /**
     * This and the getters below return counts gathered since the last level change.
     */
    public static long blasts() {return blasts;}

    public static long impacts() {return impacts;}

    public static long blastFrames() {return blastFrames;}

    public static long debrisFrames() {return debrisFrames;}

    public static long sounds() {return sounds;}

    private AstralImpactRenderer() {}

    /** Clears effects and counters whenever the client level changes. */
    private static void world() {
        var active = Minecraft.getInstance().level;
        // Reference comparison, so any new level object resets state, even for the same dimension.
        if (active != world) {
            world = active;
            effects.clear();
            sounds = debrisFrames = blastFrames = impacts = blasts = 0;
        }
    }

    /**
     * age is in seconds. Packets with a negative planet use their point as is; others resolve only
     * while the active huge world is on the same planet and a frame exists, otherwise the result
     * is null.
     */
    private static Vec3 position(AstralImpactPacket packet, double age, float partial) {
        Vec3 local = packet.point().add(packet.velocity().scale(age));
        if (packet.planet() < 0) return local;
        var active = ClientHugeWorld.active();
        var activeFrame = ClientHugeWorld.frame(partial);
        if (active == null || activeFrame == null || active.planet() != packet.planet()) return null;
        var emitted = HugeSurfaceFrame.load(packet.frame());
        return ClientHugeWorld.vec(emitted.transferTo(activeFrame, new org.joml.Vector3d(local.x, local.y, local.z)));
    }

    public static void receive(AstralImpactPacket packet) {
        world();
        var mc = Minecraft.getInstance();
        // Drops non-finite or non-positive sizes and any size above 64.
        if (mc.level == null || !Float.isFinite(packet.size()) || packet.size() <= 0
                || packet.size() > 64) return;
        // Drop impacts on a planet surface that is not the one currently active on this client.
        Vec3 point = position(packet, 0, 1);
        if (point == null) return;
        if (effects.size() >= 32) effects.removeFirst();
        // Storing game ticks lets render turn age into seconds by dividing by 20.
        effects.add(new Effect(packet, mc.level.getGameTime()));
        ImpactShakeClient.receive(packet, point);
        if (packet.blast()) blasts++;
        else impacts++;
        mc.getSoundManager().play(new ImpactSound(packet));
        sounds++;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        world();
        var mc = Minecraft.getInstance();
        if (mc.level == null || effects.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        Vec3 eye = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();
        for (Effect effect : effects) {
            AstralImpactPacket pulse = effect.packet;
            // For example, an effect started at tick 1000 and drawn at 1036.5 is 1.825 s old: an
            // impact (1.8 s) is skipped, while a blast (3.0 s) still draws.
            double seconds = (now - effect.start) / 20.0;
            double duration = pulse.blast() ? 3.0 : 1.8;
            if (seconds < 0 || seconds > duration) continue;
            Vec3 point = position(pulse, seconds, partial);
            // Effects more than 1024 blocks from the camera are not drawn.
            if (point == null || point.distanceToSqr(eye) > 1024.0 * 1024.0) continue;
            pose.pushPose();
            // Geometry is placed relative to the camera, which keeps the float vertex values
            // small.
            pose.translate(point.x - eye.x, point.y - eye.y, point.z - eye.z);
            // Seeding with the packet seed gives the same debris directions on every frame, so
            // pieces move smoothly instead of jumping.
            Random random = new Random(pulse.seed());
            if (seconds < 0.85) {
                // The radius grows with the square root of age: size 4 at 0.25 s gives 4 × (0.12 +
                // 0.5 × 1.05) = 2.58.
                double radius = pulse.size() * (0.12 + Math.sqrt(seconds) * 1.05);
                double fade = Math.pow(1 - seconds / 0.85, 1.5);
                sphere(pose, buffers.getBuffer(RenderType.lightning()), radius,
                        255, (int) (235 - 155 * seconds / 0.85), pulse.blast() ? 110 : 60,
                        (int) (220 * fade));
                if (pulse.blast()) blastFrames++;
            }
            pose.pushPose();
            // Turning by the camera rotation makes the flat ring, drawn in local XY, face the
            // viewer.
            pose.mulPose(event.getCamera().rotation());
            double ring = pulse.size() * (0.4 + seconds * 2.8);
            double fade = Math.pow(1 - seconds / duration, 2);
            // The inner edge starts at 88% of the outer radius and moves out toward it as
            // 0.12/(1+s) falls, so the band thins.
            ring(pose, buffers.getBuffer(RenderType.lightning()), ring,
                    ring * (1 - 0.12 / (1 + seconds)), 255, 180, 90, (int) (170 * fade));
            pose.popPose();
            int debris = pulse.blast() ? 28 : 14;
            for (int index = 0; index < debris; index++) {
                Vector3d direction = new Vector3d(random.nextDouble() * 2 - 1,
                        random.nextDouble() * 2 - 1, random.nextDouble() * 2 - 1).normalize();
                double distance = pulse.size() * (0.4 + random.nextDouble() * 1.4);
                // Pieces shrink linearly to zero at the end of the effect.
                float scale = (float) ((pulse.blast() ? 0.9 : 0.4) * (1 - seconds / duration));
                pose.pushPose();
                // Offset is direction times age times distance, so each piece flies outward at a
                // constant speed.
                pose.translate(direction.x * seconds * distance, direction.y * seconds * distance,
                        direction.z * seconds * distance);
                pose.mulPose(new Quaternionf().rotateXYZ((float) (index + seconds * 3),
                        (float) (index * 0.7 + seconds * 5), (float) (seconds * 2)));
                pose.scale(scale, scale, scale);
                // Centres the unit block model on the piece's origin before it is drawn.
                pose.translate(-0.5, -0.5, -0.5);
                // Every third piece is iron, the rest cobblestone.
                mc.getBlockRenderer().renderSingleBlock(index % 3 == 0
                        ? Blocks.IRON_BLOCK.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState(),
                        pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                pose.popPose();
                debrisFrames++;
            }
            pose.popPose();
        }
        // Flushes the lightning batch that holds the sphere and ring quads.
        buffers.endBatch(RenderType.lightning());
        // 65 ticks is past the longest duration, 3.0 s or 60 ticks, so entries are kept a little
        // after they stop drawing.
        effects.removeIf(effect -> now - effect.start > 65);
    }

    /**
     * 10 latitude bands from -π/2 to π/2 times 20 slices over 2π, each a four-vertex quad.
     */
    private static void sphere(PoseStack pose, VertexConsumer lines, double radius, int red, int green, int blue, int alpha) {
        for (int band = 0; band < 10; band++) {
            double a = -Math.PI / 2 + band * Math.PI / 10;
            double b = a + Math.PI / 10;
            for (int slice = 0; slice < 20; slice++) {
                double c = slice * Math.PI / 10;
                double d = c + Math.PI / 10;
                vertex(pose, lines, radius * Math.cos(a) * Math.cos(c), radius * Math.sin(a), radius * Math.cos(a) * Math.sin(c), red, green, blue, alpha);
                vertex(pose, lines, radius * Math.cos(b) * Math.cos(c), radius * Math.sin(b), radius * Math.cos(b) * Math.sin(c), red, green, blue, alpha);
                vertex(pose, lines, radius * Math.cos(b) * Math.cos(d), radius * Math.sin(b), radius * Math.cos(b) * Math.sin(d), red, green, blue, alpha);
                vertex(pose, lines, radius * Math.cos(a) * Math.cos(d), radius * Math.sin(a), radius * Math.cos(a) * Math.sin(d), red, green, blue, alpha);
            }
        }
    }

    /**
     * 64 slices of π/32 make a full annulus in the z = 0 plane.
     */
    private static void ring(PoseStack pose, VertexConsumer lines, double outer, double inner, int red, int green, int blue, int alpha) {
        for (int slice = 0; slice < 64; slice++) {
            double a = slice * Math.PI / 32;
            double b = a + Math.PI / 32;
            vertex(pose, lines, inner * Math.cos(a), inner * Math.sin(a), 0, red, green, blue, alpha);
            vertex(pose, lines, outer * Math.cos(a), outer * Math.sin(a), 0, red, green, blue, alpha);
            vertex(pose, lines, outer * Math.cos(b), outer * Math.sin(b), 0, red, green, blue, alpha);
            vertex(pose, lines, inner * Math.cos(b), inner * Math.sin(b), 0, red, green, blue, alpha);
        }
    }

    private static void vertex(PoseStack pose, VertexConsumer lines, double x, double y, double z,
                               int red, int green, int blue, int alpha) {
        lines.addVertex(pose.last(), (float) x, (float) y, (float) z).setColor(red, green, blue, alpha);
    }

    /**
     * A sound that moves with the effect's point each tick.
     */
    private static final class ImpactSound extends AbstractTickableSoundInstance {
        private final AstralImpactPacket packet;
        private int ticks;

        ImpactSound(AstralImpactPacket packet) {
            super((packet.blast() ? PortalSounds.ASTRAL_DETONATION
                            : PortalSounds.ASTEROID_IMPACT).get(),
                    SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.packet = packet;
            volume = packet.blast() ? 5 : 4;
            // Pitch varies randomly between 0.95 and 1.05.
            pitch = 0.95f + random.nextFloat() * 0.1f;
            // Sets the start position, and stops at once if the point cannot be resolved.
            position();
        }

        private void position() {
            // ticks × 0.05 turns sound ticks into the seconds that position expects.
            var point = AstralImpactRenderer.position(packet, ticks * 0.05F, 1);
            if (point == null) {
                stop();
                return;
            }
            x = point.x;
            y = point.y;
            z = point.z;
        }

        @Override
        public void tick() {
            // Stops after 85 ticks or when the client level changes; otherwise it follows the
            // point.
            if (++ticks > 85 || Minecraft.getInstance().level != AstralImpactRenderer.world) stop();
            else position();
        }
    }
}
