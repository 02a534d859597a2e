/*
 * Gives the client a second tick pass for entities the normal client entity loop did not tick. At
 * the start of tickEntities the set is cleared, each mob passed to tickNonPassenger during the
 * loop is recorded, and at the end any entity the view or distance rules accept that is not in the
 * set is ticked once. The steps must run in the order clear, record, extra pass, because the set
 * only describes the current tickEntities call.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientArenaDragons;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import dev.ryanhcode.sable.Sable;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ArenaDragonClientTickMixin {
    /**
     * Per-level record of the mobs that have already ticked in this tickEntities call.
     */
    @Unique
    private final Set<Entity> stellarAscent$tickedDragons = new HashSet<>();

    @Inject(method = "tickEntities", at = @At("HEAD"))
    private void stellarAscent$beginDragonTicks(CallbackInfo ci) {
        stellarAscent$tickedDragons.clear();
    }

    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void stellarAscent$recordDragonTick(Entity entity, CallbackInfo ci) {
        if (entity instanceof Mob) stellarAscent$tickedDragons.add(entity);
    }

    @Inject(method = "tickEntities", at = @At("TAIL"))
    private void stellarAscent$tickDistantDragon(CallbackInfo ci) {
        ClientLevel level = (ClientLevel) (Object) this;
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the level the local player is in gets the extra pass, and the player is needed as
        // the distance reference.
        if (player == null || player.level() != level) return;
        for (Entity entity : level.entitiesForRendering()) {
            // An entity qualifies when it is live, not riding, not already ticked, not frozen by
            // the tick rate manager, and either belongs to the arena view or, in a local huge
            // world, is a mob within 256 blocks (squared distance 65536) that is a procedural
            // alien or is tracked by a Sable sub-level.
            if (!entity.isRemoved() && !entity.isPassenger()
                    && !stellarAscent$tickedDragons.contains(entity)
                    && (ClientArenaDragons.belongsToView(entity)
                    || ClientHugeWorld.local() && entity instanceof Mob
                    && entity.distanceToSqr(player) < 256D * 256D
                    && (entity instanceof ProceduralAlienEntity
                    || Sable.HELPER.getTrackingSubLevel(entity) != null))
                    && !level.tickRateManager().isEntityFrozen(entity)) {
                // Goes through the level's guardEntityTick, the wrapper vanilla uses, so a failure
                // is reported with this entity's crash details.
                level.guardEntityTick(level::tickNonPassenger, entity);
            }
        }
    }
}
