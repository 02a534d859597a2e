/*
 * Replaces the server-side physics inputs of a Sable sub-level so that celestial bodies, planets,
 * asteroids and huge surface patches feel no world gravity, while other bodies follow scene
 * orbital gravity whenever it is active in their level. The pre-physics head hook adds a velocity
 * correction directly on the rigid body and, for staff-locked bodies, stops all motion and cancels
 * the tick. A redirect feeds the untouched tick the same gravity choice. The queued-force hooks
 * run brakes and flight assist before forces apply and a contact step after. The mass tracker is
 * swapped for a cached plot-anchored wrapper, and tick() sees zero vertical bounds for scene
 * bodies.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.CelestialSystem;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.physics.PlotMassData;
import com.obrolio.stellarascent.physics.SceneGravityCompensation;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.physics.VirtualPlanetMassData;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.DeflectionRuntime;
import com.obrolio.stellarascent.world.huge.HugePatchMass;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.ShipCabinForces;
import com.obrolio.stellarascent.world.huge.ShipTerrainContact;
import com.obrolio.stellarascent.world.huge.ShipValidationForces;

import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts server sub-level physics for celestial bodies and ships in scenes:
 * replaces world gravity, supplies cached mass data and widens vertical bounds.
 */
@Mixin(value = ServerSubLevel.class, remap = false)
public abstract class ServerSubLevelPlanetMassMixin {

    /**
     * Cached wrapper returned by getMassTracker; it is rebuilt only when the mass it wraps changes
     * identity, so repeated calls return the same object.
     */
    @Unique private PlotMassData stellarascent$plotMass;
    /**
     * Huge-patch mass read lazily from the user data tag; while the read yields null it stays null
     * and is retried on the next call.
     */
    @Unique private HugePatchMass stellarascent$hugeMass;

    /**
     * A body counts as a huge patch only when it has a user data tag with the flag set; a missing
     * tag reads as false.
     */
    @Unique
    private static boolean stellarascent$hugePatch(ServerSubLevel body) {
        CompoundTag tag = body.getUserDataTag();
        return tag != null && tag.getBoolean("StellarHugeSurfacePatch");
    }

    @Inject(method = "prePhysicsTick", at = @At("HEAD"), cancellable = true)
    private void stellarascent$cancelSceneGravity(SubLevelPhysicsSystem physicsSystem,
                                                  RigidBodyHandle handle, double timeStep,
                                                  CallbackInfo ci) {
        final ServerSubLevel self = (ServerSubLevel) (Object) this;
        // A paused huge patch skips the whole pre-physics tick, including the original method
        // body, so it receives no gravity or correction.
        if (stellarascent$hugePatch(self) && self.getUserDataTag().getBoolean("HugeSimulationPaused")) {
            ci.cancel();
            return;
        }
        // An invalid handle returns without cancelling, so the original tick still runs; it then
        // reads gravity through the redirect below.
        if (!handle.isValid()) return;

        final boolean celestial = CelestialSystem.isCelestial(self)
                || PlanetSubLevels.isPlanet(self)
                || AsteroidScenes.isAsteroid(self)
                || stellarascent$hugePatch(self);
        // Ordinary bodies get no correction unless scene orbital gravity is active; in that case
        // the original tick applies plain world gravity.
        if (!celestial && !SceneOrbitalGravity.active(self.getLevel())) return;

        // Velocity change compensating the world gravity for this step.
        final Vector3d correction = SceneGravityCompensation.velocityDelta(
                DimensionPhysicsData.getGravity(self.getLevel()), timeStep);
        // For ordinary bodies the correction also adds orbital acceleration times the step, for
        // example an acceleration of (0, -2, 0) with a step of 0.05 adds (0, -0.1, 0). It also
        // adds any validation force rotated from body-local axes into world axes by the pose
        // orientation.
        if (!celestial && !FlightBrakes.staffLocked(self)) {
            final Vector3d center = self.logicalPose()
                    .transformPosition(new Vector3d(self.getMassTracker().getCenterOfMass()));
            final Vector3d v = handle.getLinearVelocity(new Vector3d());
            final Vec3 accel = SceneOrbitalGravity.acceleration(
                    self, new Vec3(center.x(), center.y(), center.z()), new Vec3(v.x, v.y, v.z));
            final Vector3d accelV = new Vector3d(accel.x, accel.y, accel.z);
            ShipCabinForces.step(self, v, accelV, timeStep);
            correction.add(accel.x * timeStep, accel.y * timeStep, accel.z * timeStep);
            final Vec3 force = ShipValidationForces.get(self);
            if (force.lengthSqr() > 0.0) {
                correction.add(self.logicalPose().orientation()
                        .transform(new Vector3d(force.x, force.y, force.z)).mul(timeStep));
            }
        }

        // Subtracting the current velocity before adding it back leaves the linear velocity equal
        // to the gravity-compensation delta alone, and negating the angular velocity leaves spin
        // at zero. For example, v = (3, 0, 0) with a correction of (0, 0.49, 0) adds (-3, 0.49,
        // 0). Cancelling then keeps the original tick from adding more motion.
        if (FlightBrakes.staffLocked(self)) {
            ShipCabinForces.clear(self);
            correction.sub(handle.getLinearVelocity(new Vector3d()));
            handle.addLinearAndAngularVelocity(
                    correction, handle.getAngularVelocity(new Vector3d()).negate());
            ci.cancel();
            return;
        }
        handle.addLinearAndAngularVelocity(correction, new Vector3d());
        // Terrain buoyancy applies only to non-celestial bodies and only after the gravity
        // correction has been applied.
        if (!celestial) {
            ShipTerrainContact.buoyancy(
                    self, handle, timeStep);
        }
    }

    /**
     * Runs after the original tick, so deflection and contact see velocities that already include
     * gravity and sail forces. Protected and staff-locked bodies skip deflection.
     */
    @Inject(method = "prePhysicsTick", at = @At("TAIL"))
    private void stellarAscent$contactAfterSails(SubLevelPhysicsSystem physicsSystem,
                                                 RigidBodyHandle handle, double timeStep,
                                                 CallbackInfo ci) {
        final ServerSubLevel ship = (ServerSubLevel) (Object) this;
        if (handle.isValid()
                && !CelestialProtection.protectedBody(ship)
                && !FlightBrakes.staffLocked(ship)) {
            DeflectionRuntime.step(ship, handle, timeStep);
        }
        // This contact pass runs only for plots with lift providers or contraptions, in addition
        // to the pass after applyQueuedForces.
        if (handle.isValid()
                && (!ship.getPlot().getLiftProviders().isEmpty()
                || !ship.getPlot().getContraptions().isEmpty())) {
            HugeShipPhysics
                    .contactStep(ship, handle, timeStep);
        }
    }

    /**
     * Picks a mass source in priority order: celestial mass data, overridden by huge-patch data
     * when that can be read, then the shared virtual planet mass only if nothing was found yet.
     * With no source, nothing is returned here and the original tracker is used.
     */
    @Inject(method = "getMassTracker", at = @At("HEAD"), cancellable = true)
    private void stellarascent$virtualPlanetMass(CallbackInfoReturnable<MassData> cir) {
        final ServerSubLevel self = (ServerSubLevel) (Object) this;
        MassData mass = CelestialSystem.massData(self);
        if (stellarascent$hugePatch(self)) {
            if (stellarascent$hugeMass == null)
                stellarascent$hugeMass = HugePatchMass.read(self.getUserDataTag());
            if (stellarascent$hugeMass != null) mass = stellarascent$hugeMass;
        }
        if (mass == null && PlanetSubLevels.isPlanet(self)) {
            mass = VirtualPlanetMassData.INSTANCE;
        }
        if (mass != null) {
            // The identity check rebuilds the wrapper when the source switches, for example from
            // virtual planet mass to celestial data. The anchor is the minimum block X and Z of
            // the plot's centre chunk.
            if (stellarascent$plotMass == null || stellarascent$plotMass.delegate() != mass) {
                final ChunkPos anchor = self.getPlot().getCenterChunk();
                stellarascent$plotMass = new PlotMassData(
                        mass, anchor.getMinBlockX(), anchor.getMinBlockZ());
            }
            cir.setReturnValue(stellarascent$plotMass);
        }
    }

    /**
     * A staff-locked body has every queued force group reset and the method cancelled, so none of
     * those forces reach the body. Otherwise brakes run before flight assist, and both run before
     * the queued forces are applied.
     */
    @Inject(method = "applyQueuedForces", at = @At("HEAD"), cancellable = true)
    private void stellarascent$decayStoredMomentum(SubLevelPhysicsSystem physicsSystem,
                                                   RigidBodyHandle handle, double timeStep,
                                                   CallbackInfo ci) {
        final ServerSubLevel ship = (ServerSubLevel) (Object) this;
        if (FlightBrakes.staffLocked(ship)) {
            final Object2ObjectMap<ForceGroup, QueuedForceGroup> groups = ship.getQueuedForceGroups();
            if (groups != null) groups.values().forEach(
                    QueuedForceGroup::reset);
            ci.cancel();
            return;
        }
        FlightBrakes.step(ship, handle, timeStep);
        AstralFlightAssist.step((ServerSubLevel) (Object) this, handle, timeStep);
    }

    /**
     * Runs only when the head hook did not cancel, so staff-locked bodies get no contact step
     * here.
     */
    @Inject(method = "applyQueuedForces", at = @At("TAIL"))
    private void stellarascent$sweptPlanetContact(SubLevelPhysicsSystem physicsSystem,
                                                  RigidBodyHandle handle, double timeStep,
                                                  CallbackInfo ci) {
        HugeShipPhysics
                .contactStep((ServerSubLevel) (Object) this, handle, timeStep);
    }

    /** Celestial bodies get no world gravity; other bodies get scene orbital gravity while it is active. */
    @Redirect(
            method = "prePhysicsTick",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/physics/config/dimension_physics/DimensionPhysicsData;getGravity(Lnet/minecraft/world/level/Level;)Lorg/joml/Vector3d;")
    )
    private Vector3d stellarascent$planetHasNoWorldDown(Level level) {
        // Runs only inside the original prePhysicsTick; the getGravity call in the head hook above
        // is outside that method and still returns real dimension gravity.
        final ServerSubLevel self = (ServerSubLevel) (Object) this;
        if (CelestialSystem.isCelestial(self) || PlanetSubLevels.isPlanet(self)
                || AsteroidScenes.isAsteroid(self) || stellarascent$hugePatch(self)) {
            return new Vector3d();
        }
        if (SceneOrbitalGravity.active(level)) {
            // Evaluates orbital acceleration at the world-space centre of mass, using the mass
            // tracker that may be the plot wrapper, and the most recent linear velocity.
            final Vector3d center = self.logicalPose()
                    .transformPosition(new Vector3d(self.getMassTracker().getCenterOfMass()));
            final Vector3d v = self.latestLinearVelocity;
            final Vec3 accel = SceneOrbitalGravity.acceleration(
                    self, new Vec3(center.x(), center.y(), center.z()),
                    new Vec3(v.x, v.y, v.z));
            return new Vector3d(accel.x, accel.y, accel.z);
        }
        return DimensionPhysicsData.getGravity(level);
    }

    // Celestial, scene-owned and huge-patch bodies report zero vertical bounds
    // to tick(); every other body keeps its true bounds.
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;minY()D")
    )
    private double stellarascent$unboundedCelestialMinY(BoundingBox3dc bounds) {
        final ServerSubLevel self = (ServerSubLevel) (Object) this;
        return CelestialSystem.isCelestial(self) || PlanetSubLevels.isPlanet(self)
                || SceneOrbitalGravity.owned(self)
                || stellarascent$hugePatch(self) ? 0.0 : bounds.minY();
    }

    /**
     * Uses the same test as minY, so for these bodies tick() sees minY and maxY both equal to
     * zero.
     */
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/companion/math/BoundingBox3dc;maxY()D")
    )
    private double stellarascent$unboundedCelestialMaxY(BoundingBox3dc bounds) {
        final ServerSubLevel self = (ServerSubLevel) (Object) this;
        return CelestialSystem.isCelestial(self) || PlanetSubLevels.isPlanet(self)
                || SceneOrbitalGravity.owned(self)
                || stellarascent$hugePatch(self) ? 0.0 : bounds.maxY();
    }
}
