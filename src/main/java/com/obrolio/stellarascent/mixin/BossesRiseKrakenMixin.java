/*
 * Adapts an optional mod's kraken spawner to NativeKrakenEncounter.Spawner and moves its positions
 * between a local frame and a scene frame using NativeEncounterCoordinates. The ship anchor is
 * remembered in local form and handed to the kraken in scene form. The nearby-player test uses the
 * scene position. Each entity the spawner adds is published before it enters the level.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeEncounterCoordinates;
import com.obrolio.stellarascent.world.huge.NativeKrakenEncounter;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "net.unusual.block_factorys_bosses.block.entity.KrakenSpawnerBlockEntity", remap = false)
public abstract class BossesRiseKrakenMixin implements NativeKrakenEncounter.Spawner {
    /**
     * UUIDs of pirates the spawner is tracking, shadowed from the target.
     */
    @Shadow private List<UUID> pirateList;

    @Override
    public boolean stellar$pirateDied(UUID pirate) {
        // Returns true only if the UUID was in the list; just one occurrence is removed.
        return pirateList.remove(pirate);
    }

    // The kraken type is coerced to Object since the target mod is optional.
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/unusual/block_factorys_bosses/entity/boss/kraken/KrakenEntity;setShipPosition(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;)V"))
    private void anchor(@Coerce Object mob, BlockPos local, Direction facing, Operation<Void> original) {
        // The local position is remembered before conversion. The kraken then gets the block
        // containing the scene point for its bottom centre; for example, local (10, 64, 5) becomes
        // (10.5, 64, 5.5) before mapping.
        Mob kraken = (Mob) mob; NativeEncounterCoordinates.rememberShip(kraken, local);
        original.call(mob, BlockPos.containing(NativeEncounterCoordinates.scene(kraken.level(), Vec3.atBottomCenterOf(local))), facing);
    }

    @WrapOperation(method = "isNearPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;hasNearbyAlivePlayer(DDDD)Z"))
    private boolean near(ServerLevel level, double x, double y, double z, double range, Operation<Boolean> original) {
        // Only the centre is mapped; the search range is passed through unchanged.
        Vec3 p = NativeEncounterCoordinates.scene(level, new Vec3(x, y, z));
        return original.call(level, p.x, p.y, p.z, range);
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean publish(ServerLevel level, Entity passenger, Operation<Boolean> original) {
        // Publishing happens before addFreshEntity, and the original's result is still returned.
        NativeEncounterCoordinates.publish(level, passenger);
        return original.call(level, passenger);
    }
}
