/*
 * Hooks Sable's sub-level tracking in two places. After movement updates it sends the huge-ship
 * pose snapshots, and before shouldLoad it may decide early whether a player loads a sub-level.
 * That check tries, in order, the ship the player occupies or is near, ships in the player's
 * huge-world frame, the asteroid, huge-world, camera and portal trackers, and last the player's
 * planet body within the atmospheric tracking radius. Each match forces true and skips the
 * original. When none match, the original shouldLoad decides.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.WirelessCameraEvents;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.LayerPortals;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public abstract class SubLevelTrackingSystemPlanetMixin {
    @Shadow
    private ServerLevel level;

    @Shadow
    private int interpolationTick;

    /**
     * Runs at the tail, so the snapshots go out after the system's own movement updates for this
     * tick, using the same interpolationTick.
     */
    @Inject(method = "sendMovementUpdates", at = @At("TAIL"))
    private void stellarAscent$orderedShipPoses(SubLevelContainer container, CallbackInfo ci) {
        HugeShipPhysics.sendSnapshots(this.level, this.interpolationTick);
    }

    @Inject(method = "shouldLoad", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$trackWholePlanet(Player player, Vector3dc queriedOrigin, CallbackInfoReturnable<Boolean> cir) {
        if (player instanceof ServerPlayer rider) {
            ServerSubLevel ship = HugeShipPhysics.occupied(rider);
            if (ship == null) {
                ship = HugeSpacewalk.nearbyShip(rider);
            }
            // Origins are matched within a squared distance of 1.0E-6, that is 0.001 blocks. So
            // this forces loading only for the queried sub-level that is the ship itself.
            if (ship != null && ship.logicalPose().position().distanceSquared(queriedOrigin) < 1.0E-6) {
                cir.setReturnValue(true);
                return;
            }
            // A null frame id skips the frame search and falls through to the other trackers.
            UUID window = HugeWorldRuntime.frameId(rider);
            if (window != null) {
                for (ServerSubLevel nearby : HugeShipPhysics.ships(this.level, window)) {
                    if (nearby.logicalPose().position().distanceSquared(queriedOrigin) > 1.0E-6) continue;
                    // The player's position is taken into the ship's local frame and tested
                    // against the plot box grown by 2048 blocks on every side. For example, a
                    // player 3000 blocks past a box face is not tracked by this branch.
                    Vec3 local = nearby.logicalPose().transformPositionInverse(rider.position());
                    if (nearby.getPlot().getBoundingBox().toAABB().inflate(2048.0).contains(local)) {
                        cir.setReturnValue(true);
                        return;
                    }
                }
            }
        }
        // These trackers apply only to ServerPlayer; any other player goes straight to the planet
        // test.
        if (player instanceof ServerPlayer miner && AsteroidTravel.tracks(miner, queriedOrigin)) {
            cir.setReturnValue(true);
            return;
        }
        if (player instanceof ServerPlayer hugePlayer && HugeWorldRuntime.tracks(hugePlayer, queriedOrigin)) {
            cir.setReturnValue(true);
            return;
        }
        if (player instanceof ServerPlayer cameraViewer
                && (WirelessCameraEvents.tracks(cameraViewer, queriedOrigin) || LayerPortals.tracks(cameraViewer, queriedOrigin))) {
            cir.setReturnValue(true);
            return;
        }

        // Players that are not ServerPlayer use planet 0. A missing or removed body leaves the
        // decision to the original method.
        int planet = player instanceof ServerPlayer p ? UniverseTravel.planet(p) : 0;
        ServerSubLevel body = PlanetSubLevels.body(this.level, planet);
        if (body == null || body.isRemoved()) return;
        Vector3dc planetOrigin = body.logicalPose().position();
        // Only a query for the planet body itself is affected; other sub-levels keep the default.
        if (planetOrigin.distanceSquared(queriedOrigin) > 1.0E-6) return;

        double extent = AtmosphericEntry.trackingRadius();
        // Squared distances are compared, so no square root is needed. With a radius of 500, a
        // player 400 blocks from the origin gives 160000 < 250000 and loads. Outside the radius
        // nothing is set, and the original method decides.
        if (queriedOrigin.distanceSquared(player.getX(), player.getY(), player.getZ()) < extent * extent) {
            cir.setReturnValue(true);
        }
    }
}
