/*
 * Extends the physics staff's drag session with a terrain guard and a frame rebase. On each
 * physics tick the session records the dragged ship's last pose clear of terrain, scoped to the
 * window id in the ship's user data. When the ship is found embedded, the drag is ended and the
 * ship is put back on that pose at rest. The bridge methods let the handler ask whether a session
 * drags a given ship, and rotate the session's goal and orientation when that ship's frame turns.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.ShipTerrainContact;
import com.obrolio.stellarascent.world.huge.StaffFrameBridge;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps staff drag targets in the target ship's frame and stops drags that push it into terrain. */
@Mixin(targets = "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler$DragSession",
        remap = false)
public abstract class StaffDragFrameMixin implements StaffFrameBridge {
    @Shadow @Final private ServerSubLevel subLevel;
    @Shadow @Final private Vector3d playerRelativeGoal;
    @Shadow @Final private Quaterniond orientation;
    @Shadow private boolean markedForRemoval;

    @Shadow
    private void markForRemoval() {
    }

    @Shadow
    public abstract void onRemoved();

    @Unique
    private Pose3d stellarAscent$lastClear;

    @Unique
    private UUID stellarAscent$clearWindow;

    @Inject(method = "physicsTick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$terrainGuard(SubLevelPhysicsSystem physicsSystem, CallbackInfo ci) {
        // A session that is already marked, or whose ship is missing or removed, skips the staff
        // tick entirely.
        if (markedForRemoval || subLevel == null || subLevel.isRemoved()) {
            ci.cancel();
            return;
        }

        UUID id = subLevel.getUniqueId();
        CompoundTag data = subLevel.getUserDataTag();
        UUID window = data != null && data.hasUUID("StellarHugeShipWindow")
                ? data.getUUID("StellarHugeShipWindow") : null;
        // Example: when a ship's window id changes from A to B, the pose saved under A is dropped;
        // a ship with no window id stays at null, which compares equal from tick to tick.
        if (!Objects.equals(window, stellarAscent$clearWindow)) {
            stellarAscent$lastClear = null; // a pose from another window is not a safe return target
        }
        stellarAscent$clearWindow = window;

        // Remember the last pose clear of terrain as the recovery target.
        if (!ShipTerrainContact.embedded(subLevel)) {
            stellarAscent$lastClear = new Pose3d(subLevel.logicalPose());
            // Returning without cancelling lets the normal drag tick run.
            return;
        }

        Pose3d safeReturn = stellarAscent$lastClear;
        stellarAscent$lastClear = null; // the recovery is used only once
        // The session is ended and the staff tick is cancelled before the recovery, so the drag
        // cannot push the ship again this tick.
        markForRemoval();
        onRemoved();
        ci.cancel();

        RigidBodyHandle body = RigidBodyHandle.of(subLevel);
        // Move the ship back to the last clear pose and cancel its velocity.
        if (safeReturn != null && body != null && body.isValid()) {
            body.teleport(safeReturn.position(), safeReturn.orientation());
            // The logical pose, last pose and bounds are set to match the teleported body, so the
            // ship's own state agrees with the physics body.
            subLevel.logicalPose().set(safeReturn);
            subLevel.updateLastPose();
            subLevel.updateBoundingBox();
            subLevel.forceUpdateGlobalBounds();
            body.addLinearAndAngularVelocity(
                    body.getLinearVelocity(new Vector3d()).negate(),
                    body.getAngularVelocity(new Vector3d()).negate());
            subLevel.latestLinearVelocity.zero();
            subLevel.latestAngularVelocity.zero();
        }
        StellarAscent.LOGGER.warn(
                "Physics staff drag cancelled once: {} intersected terrain; same-frame recovery={}",
                id, safeReturn != null);
    }

    @Override
    public boolean stellarAscent$drags(UUID ship) {
        // A null ship never matches, because equals is called on the ship's own id.
        return !markedForRemoval && subLevel.getUniqueId().equals(ship);
    }

    @Override
    public void stellarAscent$rebaseStaff(ServerSubLevel ship, Quaterniondc delta) {
        if (subLevel != ship) return;
        // A saved pose belongs to the old frame, so it is dropped before the rotation.
        stellarAscent$lastClear = null;
        delta.transform(playerRelativeGoal);
        // The goal is rotated in place, and the orientation becomes delta times orientation,
        // renormalized to stay a unit quaternion.
        orientation.premul(delta).normalize();
    }
}
