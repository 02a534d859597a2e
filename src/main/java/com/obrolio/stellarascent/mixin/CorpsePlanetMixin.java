/*
 * Extends a corpse entity from another mod so this mod's corpse systems can follow it across
 * planets, ships and transit. A synced boolean flag is registered in defineSynchedData and read or
 * written through the NativeCorpseBody accessors. Creation from a death is passed to
 * NativeCorpses. A removal is reported to CorpseRecovery first and then offered to the transit,
 * ship and native handlers, any of which can take it over. Each tick begins with a cabin movement
 * step, and item state is captured for recovery on save and every 20 ticks, while loading from
 * save is reported to CorpseRecovery.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CabinEntityForces;
import com.obrolio.stellarascent.world.huge.CorpseRecovery;
import com.obrolio.stellarascent.world.huge.NativeCorpseBody;
import com.obrolio.stellarascent.world.huge.NativeCorpses;
import com.obrolio.stellarascent.world.huge.ShipCorpses;
import com.obrolio.stellarascent.world.huge.TransitCorpses;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.maxhenkel.corpse.entities.CorpseEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "de.maxhenkel.corpse.entities.CorpseEntity", remap = false)
public abstract class CorpsePlanetMixin implements NativeCorpseBody {
    /**
     * Data accessor defined against CorpseEntity.class, so it takes the next id in that class's
     * synced slots; it gets its default value in definePlanet.
     */
    @Unique private static final EntityDataAccessor<Boolean> stellarAscent$planet =
            SynchedEntityData.defineId(CorpseEntity.class, EntityDataSerializers.BOOLEAN);

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void definePlanet(SynchedEntityData.Builder builder, CallbackInfo info) {
        // Registered at TAIL, after the target's own entries; without this the accessors below
        // would read and write an id that has no entry.
        builder.define(stellarAscent$planet, false);
    }

    /**
     * Reads the synced value, so the flag set on the server is also visible on the client.
     */
    @Override public boolean stellarAscent$planetCorpse() { return ((Entity) (Object) this).getEntityData().get(stellarAscent$planet); }
    @Override public void stellarAscent$planetCorpse(boolean planet) { ((Entity) (Object) this).getEntityData().set(stellarAscent$planet, planet); }

    @Inject(method = "createFromDeath", at = @At("RETURN"))
    private static void created(Player player, @Coerce Object death, CallbackInfoReturnable<Entity> result) {
        // The return value is the corpse just built, handed over together with the dead player.
        NativeCorpses.created(player, result.getReturnValue());
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getMinBuildHeight()I"))
    private int planetFloor(Level level, Operation<Integer> original) {
        // For corpses NativeCorpses counts as resident, tick sees Integer.MIN_VALUE as the world
        // floor, so no position can be below it; all other corpses get the normal minimum build
        // height.
        return NativeCorpses.resident((Entity) (Object) this) ? Integer.MIN_VALUE : original.call(level);
    }

    @Inject(method = "remove", at = @At("HEAD"), cancellable = true)
    private void unloading(Entity.RemovalReason reason, CallbackInfo info) {
        Entity entity = (Entity) (Object) this;
        // Recovery is told about every removal before any handler can cancel it.
        CorpseRecovery.removing(entity, reason);
        // Handlers are tried in order and short-circuit, so the first to claim the corpse stops
        // the rest. A claim marks the entity removed directly and cancels the original remove, so
        // the target's own remove body never runs.
        if (TransitCorpses.removing(entity, reason) || ShipCorpses.removing(entity, reason)
                || NativeCorpses.removing(entity, reason)) {
            entity.setRemoved(reason);
            info.cancel();
        }
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void cabinStep(CallbackInfo info) {
        Entity e = (Entity) (Object) this;
        // Runs before the target's tick; when CabinEntityForces reports a local step, the entity
        // moves by its current velocity as self movement.
        if (CabinEntityForces.localStep(e)) e.move(MoverType.SELF, e.getDeltaMovement());
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void snapshot(CompoundTag tag, CallbackInfo info) {
        // Runs after the target has written its own data, so every save also records a fresh
        // capture.
        CorpseRecovery.capture((Entity) (Object) this);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void invalidateRecovered(CompoundTag tag, CallbackInfo info) {
        CorpseRecovery.loaded((Entity) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void remainingItems(CallbackInfo info) {
        Entity e = (Entity) (Object) this;
        // Adding the entity id to tickCount staggers corpses so they do not all capture on the
        // same tick; each captures once every 20 ticks, e.g. id 7 at tickCount 13, 33, 53.
        if (Math.floorMod(e.tickCount + e.getId(), 20) == 0) CorpseRecovery.capture(e);
    }
}
