/*
 * Replaces parts of the client handle handler while the player is in space or in a cabin.
 * clientTick swaps the stock handle search for a bounded one: the crosshair hit first, then a
 * short ship ray. startHold resets the stored forward direction and sets the reach from the eye
 * distance. activeTick turns the grab centre into an eye target in the hull frame and passes it to
 * ClientSpacewalk.grip, then sends the handle position to the server. The order matters: startHold
 * clears stellarAscent$initialForward, and the first activeTick after it captures the look
 * direction that HandGrip compares against.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.client.PlanetCameraRayAccess;
import com.obrolio.stellarascent.client.PlanetPickRay;
import com.obrolio.stellarascent.client.ShipClientRay;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.GravityCollisionFrame;
import com.obrolio.stellarascent.physics.HandGrip;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;
import com.obrolio.stellarascent.physics.PlayerCollisionShape;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlock;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;
import dev.simulated_team.simulated.network.packets.UpdatePlayerUsingHandlePacket;
import dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Handles grabbing and holding handles in cabin units, both inside ship cabins and in space. */
@Mixin(value = ClientHandleHandler.class, remap = false)
public abstract class CabinHandleMixin {
    /**
     * Hold distance kept by the stock handler; startHold overwrites it for cabin handles, and
     * deltaRange adjusts it while holding.
     */
    @Shadow private float desiredRange;

    /**
     * Look direction at the first active tick of the current hold; null between holds.
     */
    @Unique private Vec3 stellarAscent$initialForward;

    @Inject(method = "sendUpdate", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$neverSendClearedPosition(boolean active, CallbackInfo ci) {
        // Any update whose interaction position is null is dropped, so the server never receives a
        // hold without a position.
        if (((BlockHoldInteraction) (Object) this).getInteractionPos() == null) ci.cancel();
    }

    /** In space, only the crosshair hit or a short ship ray can start a hold; the stock search is
     *  skipped entirely. */
    @Inject(method = "clientTick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$boundedGripSearch(Level level, LocalPlayer player, CallbackInfo ci) {
        // Outside space contact and spacewalk, the stock clientTick runs unchanged.
        if (!PassiveSpaceContact.active(player) && !ClientSpacewalk.active(player)) return;
        ClientHandleHandler handler = (ClientHandleHandler) (Object) this;
        Minecraft mc = Minecraft.getInstance();
        // The stock tick is cancelled below, so the use-block countdown is decremented here
        // instead.
        if (handler.actuallyUsedBlockCountdown > 0) handler.actuallyUsedBlockCountdown--;

        if (handler.isActive()) {
            // Releasing use, holding sneak or having no free hand ends the hold.
            if (!mc.options.keyUse.isDown() || mc.options.keyShift.isDown()
                    || handler.getHandOrNull(player) == null) {
                HoldInteractionManager.stop();
                ci.cancel();
                return;
            }
        } else if (handler.actuallyUsedBlockCountdown <= 0 && mc.options.keyUse.isDown()
                && !mc.options.keyShift.isDown() && !player.isUsingItem()
                && handler.getHandOrNull(player) != null && HandleBlock.canInteractWithHandle(player)) {
            BlockHitResult best = null;
            Level bestLevel = level;
            // The crosshair hit is preferred, but only when it points at a handle in the player's
            // own level.
            if (mc.hitResult instanceof BlockHitResult direct
                    && level.getBlockEntity(direct.getBlockPos()) instanceof HandleBlockEntity) {
                best = direct;
            }
            if (best == null) {
                Camera camera = mc.gameRenderer.getMainCamera();
                PlanetPickRay ray = ((PlanetCameraRayAccess) camera).stellarAscent$pickRay();
                // Falls back to a ray from the camera position along the player's look when the
                // camera has no pick ray.
                if (ray == null) ray = new PlanetPickRay(camera.getPosition(), player.getLookAngle());
                // Reach is at least 6 blocks; an interaction range of 4.5 gives max(6, 5.5) = 6,
                // and 5.5 gives 6.5.
                ShipClientRay.Hit handShip = ShipClientRay.trace(player, ray, Math.max(6.0D, player.blockInteractionRange() + 1.0D));
                if (handShip != null && handShip.result() != null) {
                    best = handShip.result();
                    // The hit body's level is used for both the handle lookup and startHold, since
                    // the hit position belongs to that level.
                    bestLevel = handShip.body().getLevel();
                }
            }
            // Checked again so that the level the ray returned really holds a handle at that
            // position.
            if (best != null && bestLevel.getBlockEntity(best.getBlockPos()) instanceof HandleBlockEntity) {
                handler.startHold(bestLevel, player, best.getBlockPos());
            }
        }
        // Cancels on every path, so the stock search never runs in space.
        ci.cancel();
    }

    /**
     * Injected at RETURN, so this overrides whatever range the stock startHold set.
     */
    @Inject(method = "startHold", at = @At("RETURN"))
    private void stellarAscent$localReach(Level level, Player player, BlockPos pos, CallbackInfo ci) {
        // Each new hold starts without a stored forward direction.
        stellarAscent$initialForward = null;
        CabinInteraction.View view = CabinInteraction.view(player);
        if (view != null && Sable.HELPER.getContaining(level, pos) == view.ship()
                && level.getBlockEntity(pos) instanceof HandleBlockEntity be) {
            Vector3d c = be.getGrabCenter();
            // Reach equals the eye-to-grab-centre distance clamped to 1..5; a handle 7 blocks away
            // gives 5. This applies only when the handle is on the cabin's own ship.
            desiredRange = (float) Math.clamp(view.eye().distanceTo(new Vec3(c.x, c.y, c.z)), 1.0D, 5.0D);
        }
    }

    @Inject(method = "activeTick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$moveInsideHull(Level level, LocalPlayer player,
                                              CallbackInfoReturnable<Boolean> cir) {
        ClientHandleHandler handler = (ClientHandleHandler) (Object) this;
        // This key check runs for every player, in space or not, and ends the tick with true.
        if (!Minecraft.getInstance().options.keyUse.isDown()
                || Minecraft.getInstance().options.keyShift.isDown()) {
            cir.setReturnValue(true);
            return;
        }

        CabinInteraction.View view = CabinInteraction.view(player);
        BlockPos interactionPos = ((BlockHoldInteraction) (Object) this).getInteractionPos();
        // Without an interaction position there is nothing to hold, so the tick ends with true.
        if (interactionPos == null) { cir.setReturnValue(true); return; }
        // Outside a cabin while in space, fall back to the body that holds the handle.
        if (view == null && (PassiveSpaceContact.active(player) || ClientSpacewalk.active(player))
                && interactionPos != null) {
            SubLevel ship = HandPush.body(level, interactionPos);
            if (ship != null) view = new CabinInteraction.View(ship,
                    ship.logicalPose().transformPositionInverse(player.getEyePosition()));
        }
        // Outside space, a missing view leaves the stock activeTick to run; in space, the tick
        // ends with true.
        if (view == null) {
            if (PassiveSpaceContact.active(player) || ClientSpacewalk.active(player)) cir.setReturnValue(true);
            return;
        }
        BlockPos pos = ((BlockHoldInteraction) handler).getInteractionPos();
        SubLevel hull = view.ship();
        // The handle belongs to the hull if Sable places it there or it lies inside the hull's plot.
        SubLevel containing = Sable.HELPER.getContaining(level, pos);
        // True when Sable assigns the block to this hull.
        boolean server = containing == hull;
        // True when the block centre lies inside the hull plot's bounding box; either test is
        // enough.
        boolean client = hull.getPlot().getBoundingBox().toAABB().contains(Vec3.atCenterOf(pos));
        if (!server && !client || !(level.getBlockEntity(pos) instanceof HandleBlockEntity be)) {
            cir.setReturnValue(true);
            return;
        }
        Vector3d c = be.getGrabCenter();
        Vec3 target = new Vec3(c.x, c.y, c.z);
        // 81 is 9 squared, so a grab centre more than 9 blocks from the eye (for example, 10
        // blocks gives 100) ends the hold, as do a missing hand, death and spectator mode.
        if (target.distanceToSqr(view.eye()) > 81.0D || handler.getHandOrNull(player) == null
                || player.isDeadOrDying() || player.isSpectator()) {
            cir.setReturnValue(true);
            return;
        }

        // Forward input shortens the hold distance by 0.5 per tick, and back input lengthens it.
        if (player.input.up) handler.deltaRange(player, -0.5F);
        if (player.input.down) handler.deltaRange(player, 0.5F);
        // Default forward comes from pitch and yaw, with world up.
        Vec3 forward = Vec3.directionFromRotation(player.getXRot(), player.getYRot());
        Vec3 up = new Vec3(0, 1, 0);
        // With free flight, the conjugated hull orientation times the camera rotation gives the
        // camera in hull space; -Z is its forward and +Y its up.
        if (FreeFlightCamera.active(player)) {
            Quaterniond local = new Quaterniond(hull.logicalPose().orientation()).conjugate()
                    .mul(FreeFlightCamera.rotation(1.0F));
            Vector3d f = local.transform(new Vector3d(0, 0, -1));
            Vector3d u = local.transform(new Vector3d(0, 1, 0));
            forward = new Vec3(f.x, f.y, f.z);
            up = new Vec3(u.x, u.y, u.z);
        }
        float eye = player.getEyeHeight();
        // With the free camera active, the body envelope follows the camera's body rotation in the
        // hull frame instead of a cabin direction.
        Direction down = ClientSpacewalk.cabin(player)
                ? ClientSpacewalk.cabinDown() : Direction.DOWN;
        // The standing height is used whatever the current pose.
        double height = player.getDimensions(Pose.STANDING).height();
        // Body orientation follows the cabin's down direction, or world down outside a cabin.
        Quaterniond bodyPose = GravityCollisionFrame.orientation(down);
        if (FreeFlightCamera.active(player)) {
            bodyPose = new Quaterniond(hull.logicalPose().orientation()).conjugate()
                    .mul(FreeFlightCamera.bodyRotation(1.0F));
        }
        // The player's box is built around the origin with bodyPose applied, so HandGrip receives
        // a local body envelope.
        AABB localEnvelope = PlayerCollisionShape.centered(
                Vec3.ZERO, player.getBbWidth(), height, bodyPose);
        // Offset from the feet to the body centre, half the height against down; a height of 1.8
        // with world down gives (0, 0.9, 0).
        Vec3 bodyCenterOffset = Vec3.atLowerCornerOf(down.getOpposite().getNormal()).scale(height * 0.5D);
        // Outside a cabin, the half-height offset is rotated by bodyPose instead, so a free-flight
        // body rotation tilts it.
        if (!ClientSpacewalk.cabin(player)) {
            Vector3d desktopCenter = bodyPose.transform(new Vector3d(0.0D, height * 0.5D, 0.0D));
            bodyCenterOffset = new Vec3(desktopCenter.x, desktopCenter.y, desktopCenter.z);
        }
        // Set only once per hold, because only startHold clears it.
        if (stellarAscent$initialForward == null) stellarAscent$initialForward = forward.normalize();
        // Eye offset from the body centre, rotated into the body frame; with eye 1.62 and height
        // 1.8 it is 0.72 along the body's up.
        Vector3d eyeOffset = bodyPose.transform(
                new Vector3d(0.0D, eye - height * 0.5D, 0.0D));
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        // A handle with an empty collision shape counts as a full block at its position.
        AABB handleBounds = shape.isEmpty() ? new AABB(pos)
                : shape.move(pos.getX(), pos.getY(), pos.getZ()).bounds();
        target = HandGrip.eyeTarget(
                target, forward, stellarAscent$initialForward, new Vec3(eyeOffset.x, eyeOffset.y, eyeOffset.z),
                localEnvelope, handleBounds, bodyCenterOffset);
        // The computed eye target, tick count and handle position go to the spacewalk grip, which
        // works in the hull frame.
        ClientSpacewalk.grip(hull, target, player.tickCount, pos);
        // Cleared on every gripping tick.
        handler.movingSubLevel = false;
        // Holding a handle against the hull is not a landing, so no fall distance builds up.
        player.fallDistance = 0.0F;
        // A packet naming the handle position is sent on each gripping tick.
        UpdatePlayerUsingHandlePacket packet =
                new UpdatePlayerUsingHandlePacket(-1.0F, false, pos);
        PacketDistributor.sendToServer(packet);
        // False is returned only after a grip has been applied this tick.
        cir.setReturnValue(false);
    }
}
