/*
 * Ties the staff handler's lock events to ship state. Before a lock toggle, every drag of that
 * ship is stopped. After the toggle, the lock state is written to the ship's user data as
 * StellarStaffLocked and the body's velocities are cancelled. Restored and removed locks keep that
 * same key in step. A frame rebase is forwarded to every drag session, and each session checks
 * whether it holds the ship.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.StaffFrameBridge;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PhysicsStaffServerHandler.class, remap = false)
public abstract class StaffFrameHandlerMixin implements StaffFrameBridge {
    @Shadow @Final private Map<UUID, ?> draggingSessions;
    @Shadow private ServerLevel level;

    @Shadow
    public abstract void stopDragging(UUID uuid);

    @Inject(method = "toggleLock", at = @At("HEAD"))
    private void stellarAscent$finishDragBeforeLock(UUID splitId, CallbackInfo ci) {
        // Player ids are collected first and stopDragging is called only after the forEach ends,
        // so the map is not changed while it is being walked.
        ArrayList<UUID> players = new ArrayList<>();
        draggingSessions.forEach((player, session) -> {
            // Each session is cast to StaffFrameBridge, which the drag session mixin implements.
            if (((StaffFrameBridge) session).stellarAscent$drags(splitId)) players.add(player);
        });
        players.forEach(this::stopDragging);
    }

    @Inject(method = "toggleLock", at = @At("RETURN"))
    private void stellarAscent$stopLockedMomentum(UUID splitId, CallbackInfo ci) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // With no container, or no server ship under that id, there is nothing to record.
        if (container == null) return;
        SubLevel splitLevel = container.getSubLevel(splitId);
        if (!(splitLevel instanceof ServerSubLevel split)) return;
        CompoundTag data = split.getUserDataTag();
        if (data == null) data = new CompoundTag();
        data.putBoolean("StellarStaffLocked", ((PhysicsStaffServerHandler) (Object) this).isLocked(split));
        // Setting the tag back is needed when a new tag was created because the ship had none.
        split.setUserDataTag(data);

        RigidBodyHandle body = RigidBodyHandle.of(split);
        if (body == null || !body.isValid()) {
            return;
        }
        // Adding the negated current velocities brings the ship to rest whether it was just locked
        // or unlocked, and the cached latest velocities are zeroed to match.
        body.addLinearAndAngularVelocity(
                body.getLinearVelocity(new Vector3d()).negate(),
                body.getAngularVelocity(new Vector3d()).negate());
        split.latestLinearVelocity.zero();
        split.latestAngularVelocity.zero();
    }

    // Mirrors the restored lock state into the ship's user data.
    @Inject(method = "applyLockIfNeeded", at = @At("RETURN"))
    private void stellarAscent$restoredLock(SubLevel lockedLevel, CallbackInfo ci) {
        if (!(lockedLevel instanceof ServerSubLevel locked)) return;
        CompoundTag data = locked.getUserDataTag();
        if (data == null) data = new CompoundTag();
        data.putBoolean("StellarStaffLocked", ((PhysicsStaffServerHandler) (Object) this).isLocked(locked));
        locked.setUserDataTag(data);
    }

    @Inject(method = "removeLock", at = @At("RETURN"))
    private void stellarAscent$removedLock(SubLevel unlockedLevel, CallbackInfo ci) {
        // Only a server ship that has a tag can hold the key, so every other case does nothing.
        if (unlockedLevel instanceof ServerSubLevel unlocked && unlocked.getUserDataTag() != null) {
            unlocked.getUserDataTag().remove("StellarStaffLocked");
        }
    }

    @Override
    public void stellarAscent$rebaseStaff(ServerSubLevel ship, Quaterniondc delta) {
        // Every session gets the call; a session ignores any ship it does not drag, comparing by
        // identity.
        for (Object session : draggingSessions.values()) {
            ((StaffFrameBridge) session).stellarAscent$rebaseStaff(ship, delta);
        }
    }
}
