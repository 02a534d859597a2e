/*
 * Widens the set of players that receive updates for an entity tracked by the server chunk map. At
 * the head of updatePlayer, a yes/no answer from TransitCorpses wins first. Failing that, any
 * player that stellarAscent$kept accepts is paired and skips the vanilla range check, and only
 * players neither decision covers fall through to vanilla. stellarAscent$kept also filters the
 * removal pass of ip_updateEntityTrackingStatus and drives a pairing sweep at its end, so all
 * three paths share seenBy and serverEntity. In this code a pairing is sent only when a connection
 * is newly added to seenBy, and removed only when it was present.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CargoTracking;
import com.obrolio.stellarascent.physics.SpaceItemMotion;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.ArenaDragonIdentity;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativeBoatTerrain;
import com.obrolio.stellarascent.world.huge.NativeCorpses;
import com.obrolio.stellarascent.world.huge.ShipCorpses;
import com.obrolio.stellarascent.world.huge.TransitCorpses;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity", priority = 900)
public abstract class HugePassengerEntityTrackingMixin {
    @Shadow
    @Final
    Entity entity;

    @Shadow
    @Final
    ServerEntity serverEntity;

    @Shadow
    @Final
    Set<ServerPlayerConnection> seenBy;

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$trackOwnVehicle(ServerPlayer player, CallbackInfo callback) {
        // TransitCorpses gives a three-way answer: null means no opinion, true forces tracking and
        // false forces untracking.
        Boolean transit = TransitCorpses.tracks(this.entity, player);
        if (transit != null) {
            if (transit) {
                // Set.add returns false when the connection is already present, so the pairing
                // packet goes out once per viewer.
                if (this.seenBy.add(player.connection)) {
                    this.serverEntity.addPairing(player);
                }
            } else if (this.seenBy.remove(player.connection)) {
                this.serverEntity.removePairing(player);
            }
            // Cancelling in both branches stops the vanilla distance check from undoing the forced
            // decision.
            callback.cancel();
            return;
        }
        if (this.stellarAscent$kept(player)) {
            if (this.seenBy.add(player.connection)) {
                this.serverEntity.addPairing(player);
            }
            // When kept is false vanilla runs and may drop the viewer by normal range; when true,
            // cancelling keeps a far viewer paired.
            callback.cancel();
        }
    }

    /**
     * Decides whether a player keeps seeing this entity regardless of vanilla view distance,
     * checked rule by rule and returning at the first match.
     */
    @Unique
    private boolean stellarAscent$kept(ServerPlayer player) {
        // An entity never tracks itself, and viewers in another level are rejected before any
        // other rule.
        if (player == this.entity || player.level() != this.entity.level()) {
            return false;
        }
        // Repeated here because the removal filter and the tail sweep call this method directly,
        // without going through updatePlayer.
        Boolean transit = TransitCorpses.tracks(this.entity, player);
        if (transit != null) return transit;
        if (StellarGateways.tracks(player, this.entity)) return true;
        // Entities flagged StellarLayerView or StellarCorePortal are kept outright when the level
        // uses the huge format and the player is within 128 blocks (16384 is 128 squared); the
        // final else returns true for that case, and everything else goes through the checks
        // below.
        if (!(this.entity.getPersistentData().getBoolean("StellarLayerView")
                || this.entity.getPersistentData().getBoolean("StellarCorePortal"))
                || !HugeWorldFormat.enabled(((ServerLevel) player.level())) || !(this.entity.distanceToSqr(player) < 16384))
            if (this.entity instanceof ItemEntity item && CargoTracking.keep(item, player))
                return true;
            else if (this.entity instanceof Boat boat && NativeBoatTerrain.keepTracking(boat, player))
                return true;
            else if (NativeCorpses.keepTracking(this.entity, player) || ShipCorpses.keepTracking(this.entity, player))
                return true;
            else {
                // cabinShip is the nearby ship sub-level only while the player is in a cabin, else
                // null, which turns off both aboard checks.
                ServerSubLevel cabinShip = HugeSpacewalk.cabin(player) ? HugeSpacewalk.nearbyShip(player) : null;
                boolean distantPlayer = false;
                // Another player is kept when this player uses the native passenger grid, neither
                // is in universe transit, and both share a non-null frame id within 100,000
                // blocks; the L makes the squared bound of 10^10 a long instead of an overflowing
                // int.
                if (this.entity instanceof ServerPlayer other && HugeShipPhysics.usesNativePassengerGrid(player) && !UniverseTravel.transit(player) && !UniverseTravel.transit(other)) {
                    UUID frame = HugeWorldRuntime.frameId(player);
                    distantPlayer = frame != null && frame.equals(HugeWorldRuntime.frameId(other)) && entity.distanceToSqr(player) <= 100000 * 100000L;
                }
                // An entity counts as aboard when Sable reports it inside the same sub-level
                // instance as the cabin's ship.
                boolean aboard = cabinShip != null && Sable.HELPER.getContaining(this.entity) == cabinShip;
                // An item outside the ship still counts as aboard when tagged with that ship's
                // UUID as its frame body and its point relative to the ship lies within 256 blocks
                // of the cabin feet.
                if (!aboard && cabinShip != null && this.entity instanceof ItemEntity item && item.getPersistentData().hasUUID("StellarItemFrameBody") && item.getPersistentData().getUUID("StellarItemFrameBody").equals(cabinShip.getUniqueId())) {
                    var feet = HugeSpacewalk.cabinFeet(player);
                    aboard = feet != null && SpaceItemMotion.point(item, cabinShip).distanceToSqr(feet) < 256 * 256;
                }
                var habitat = HugeWorldRuntime.habitat(player);
                boolean arena = false;
                // In an End habitat a dragon is kept when its arena string equals the planet and
                // patch face joined by a colon, so planet 3 gives "3:" followed by the face; a
                // crystal is matched on its stored Planet and Face ordinal.
                if (habitat != null && habitat.end()) {
                    if (entity instanceof EnderDragon)
                        arena = (habitat.planet() + ":" + habitat.frame().patch().face()).equals(((ArenaDragonIdentity) entity).stellarAscent$arena());
                    else if (entity instanceof EndCrystal) {
                        CompoundTag owner = entity.getPersistentData().getCompound("StellarEndCrystal");
                        // The contains check matters because getInt returns 0 for a missing key,
                        // which would otherwise match planet 0.
                        arena = owner.contains("Planet") && owner.getInt("Planet") == habitat.planet() && owner.getInt("Face") == habitat.frame().patch().face().ordinal();
                    }
                }
                // Mobs tagged StellarHugeLife stay visible within 256 blocks while the player has
                // a habitat.
                boolean wildlife = habitat != null && this.entity instanceof Mob mob && mob.getPersistentData().getBoolean("StellarHugeLife") && entity.distanceToSqr(player) < 256 * 256;
                // && binds tighter than ||, so only the indirect-passenger case also needs the
                // native passenger grid; the other four flags stand alone.
                return distantPlayer || wildlife || arena || aboard || this.entity.hasIndirectPassenger(player) && HugeShipPhysics.usesNativePassengerGrid(player);
            }
        else return true;
    }

    @WrapOperation(
            method = "ip_updateEntityTrackingStatus",
            remap = false,
            require = 0,
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Set;removeIf(Ljava/util/function/Predicate;)Z"
            )
    )
    private boolean stellarAscent$keepNativeViewers(
            Set<ServerPlayerConnection> connections,
            Predicate<ServerPlayerConnection> remove,
            Operation<Boolean> original
    ) {
        // Kept viewers are never removed; for the rest the original predicate decides, and it runs
        // only when kept is false.
        return original.call(connections, (Predicate<ServerPlayerConnection>) connection ->
                !this.stellarAscent$kept(connection.getPlayer()) && remove.test(connection));
    }

    @Inject(method = "ip_updateEntityTrackingStatus", at = @At("TAIL"), remap = false, require = 0)
    private void stellarAscent$pairNativeViewers(CallbackInfo callback) {
        if (!(this.entity.level() instanceof ServerLevel level)) return;
        // Pairs kept players that neither the removal pass nor vanilla range added; a false add
        // skips players already paired.
        for (ServerPlayer player : level.players()) if (this.stellarAscent$kept(player) && this.seenBy.add(player.connection)) {
            this.serverEntity.addPairing(player);
        }
    }
}
