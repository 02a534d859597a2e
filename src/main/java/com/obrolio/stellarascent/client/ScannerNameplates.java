/*
 * Each client tick, resolves what the held scanner is aimed at and keeps it in static fields: an
 * entity first, else a placed alien plant, else a vanilla plant, together with that target's
 * discovery id. At the after-entities render stage, if the id is known, the discovered name is
 * drawn as a camera-facing label above the target. For entities the label follows gravity
 * direction, for alien plants their facing and growth, and plants on a sub-level are moved through
 * its render pose. aimedName and aimedPlant expose the same tick state to other client code, such
 * as the plant highlighter.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.AlienScannerItem;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.discovery.PlayerScans;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Scanned names in the world: the known mob, player, grown plant or vanilla plant aimed at wears its
 *  name overhead while the scanner is held. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ScannerNameplates {
    /**
     * Entity aimed at this tick; when set, flora and plant stay null.
     */
    private static Entity subject;
    /**
     * Placed alien plant aimed at, set only when no entity was found.
     */
    private static FloraBlockEntity flora;
    /**
     * Vanilla plant position from tick; render also overwrites it with the alien plant's current
     * position.
     */
    private static BlockPos plant;
    /**
     * Discovery id of the current target, reset to empty at the start of every tick.
     */
    private static String id = "";

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing all four fields first means any early return below leaves no stale target for
        // render or the accessors.
        id = "";
        subject = null;
        flora = null;
        plant = null;
        if (mc.player == null || mc.level == null || mc.screen != null || !DiscoveryClient.holding() || StellarTelescope.active()) return;
        // The lookups run inside the camera-ray scope; the finally block restores the previous
        // scope even when a lookup throws.
        PlanetPickRay.Scope previous = StaffTargeting.enterCameraRay(mc);
        try {
            subject = AlienScannerItem.target(mc.player);
            // Precedence is entity, then alien plant, then vanilla plant; each branch returns so
            // only one kind is stored.
            if (subject != null) {
                // Procedural aliens are keyed by genome seed, players through PlayerScans and
                // every other entity through VanillaScans.
                id = subject instanceof ProceduralAlienEntity a ? DiscoveryData.alien(a.genomeSeed())
                    : subject instanceof Player p ? PlayerScans.id(p) : VanillaScans.mobId(subject);
                return;
            }
            flora = AlienScannerItem.plantTarget(mc.player);
            if (flora != null) {
                // Alien plant ids combine genome seed and generation.
                id = DiscoveryData.plant(flora.genome().seed(), flora.genome().generation());
                return;
            }
            VanillaScans.Plant target = VanillaScans.plantTarget(mc.player);
            if (target != null) {
                plant = target.pos();
                id = VanillaScans.plantId(target.state());
            }
        } finally {
            PlanetPickRay.restore(previous);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Draws only after entities, with no screen open, the GUI shown, the scanner held and the
        // id known.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || mc.level == null
            || mc.screen != null || mc.options.hideGui || !DiscoveryClient.holding() || !DiscoveryClient.known(id)) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 at;
        if (subject != null) {
            // A despawned or killed entity can still be stored until the next tick, so it is
            // skipped here.
            if (subject.isRemoved()) return;
            // Up is opposite the entity's gravity direction, so under changed gravity the label
            // sits along the entity's own up axis.
            Vec3 up = Vec3.atLowerCornerOf(GravityChangerAPI.getGravityDirection(subject).getOpposite().getNormal());
            // Example: a 1.8-tall entity under normal gravity gets its label 2.25 blocks above its
            // interpolated feet position.
            at = subject.getPosition(partial).add(up.scale(subject.getBbHeight() + 0.45));
        } else {
            if (flora != null) {
                if (flora.isRemoved()) return;
                // The position is read from the block entity each frame so the label follows the
                // alien plant.
                plant = flora.getBlockPos();
            }
            if (plant == null) return;
            Vec3 p = Vec3.atCenterOf(plant);
            Vec3 up = new Vec3(0, 1, 0);
            double height = 1;
            if (flora != null) {
                // Alien plants grow toward their FACING side, so the offset points that way
                // instead of world up.
                up = Vec3.atLowerCornerOf(flora.getBlockState().getValue(FloraBlock.FACING).getNormal());
                // Age 0 gives 0.28 of the genome height and each age step adds 0.24; genome height
                // 2 at age 2 gives 2 × 0.76 = 1.52.
                height = flora.genome().height() * (0.28 + flora.getBlockState().getValue(FloraBlock.AGE) * 0.24);
            }
            // The label sits 0.3 beyond that height from the block centre; vanilla plants use
            // height 1, so 1.3 above centre.
            at = p.add(up.scale(height + 0.3));
            ClientSubLevel body = Sable.HELPER.getContainingClient(plant);
            // A plant on a sub-level is moved into world space through its interpolated render
            // pose.
            if (body != null) at = body.renderPose(partial).transformPosition(at);
        }
        String name = DiscoveryNames.clientName(id, "");
        if (name.isEmpty()) return;
        Vec3 delta = at.subtract(event.getCamera().getPosition());
        PoseStack pose = new PoseStack();
        // The pose starts from the level's model-view matrix, moves to the label relative to the
        // camera, turns to face it and scales to 0.025 per font pixel with Y flipped.
        pose.last().pose().set(event.getModelViewMatrix());
        pose.translate(delta.x, delta.y, delta.z);
        pose.mulPose(event.getCamera().rotation());
        pose.scale(0.025f, -0.025f, 0.025f);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Flushes batched geometry before the global model-view is switched to identity, so
        // earlier draws keep their matrix.
        buffers.endBatch();
        // The pose already holds the model-view matrix, so the global one is set to identity to
        // avoid applying it twice; popped in finally.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            // Centred at half the text width; 0xF000F0 is full packed light so the label is not
            // darkened by the surroundings.
            mc.font.drawInBatch(name, -mc.font.width(name) / 2f, 0, 0xFFC0FFF1, false, pose.last().pose(),
                buffers, Font.DisplayMode.NORMAL, 0x80081720, 0xF000F0);
            // Flushed while the identity model-view is still in effect.
            buffers.endBatch();
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** The name of the aimed scanner target, or empty when it is not yet known. */
    static String aimedName() {
        // Rechecks known, so an undiscovered target yields an empty string even when a name exists
        // for its id.
        return DiscoveryClient.known(id) ? DiscoveryNames.clientName(id, "") : "";
    }

    /** The placed plant currently aimed at (a FloraBlock's position, or the vanilla plant), or null. */
    static BlockPos aimedPlant() {
        // Prefers the alien plant's live position; null when no plant is aimed.
        return flora != null ? flora.getBlockPos() : plant;
    }

    private ScannerNameplates() {}
}
