/*
 * Replaces raid creation and nearby-raid lookup in huge-format levels so that raids belong to
 * planet habitats. createOrExtendRaid requires a habitat, a village at the player and raids
 * enabled, binds any new raid through PlanetRaid and extends it with the player's omen.
 * getNearbyRaid matches raids by planet before distance. Levels without the huge format fall
 * through to vanilla.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeVillage;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PlanetRaid;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Raids.class)
public abstract class HugeRaidsMixin {
    @Shadow
    @Final
    private Map<Integer, Raid> raidMap;

    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    private int nextAvailableID;

    @Inject(method = "createOrExtendRaid", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$bodyRaid(ServerPlayer p, BlockPos ignored, CallbackInfoReturnable<Raid> result) {
        if (!HugeWorldFormat.enabled(this.level)) return;
        var h = HugeWorldRuntime.habitat(p);
        // Boolean.TRUE.equals also rejects a null answer from HugeVillage.at, so an unknown
        // village state refuses the raid.
        if (h == null || p.isSpectator() || this.level.getGameRules().getBoolean(GameRules.RULE_DISABLE_RAIDS) || !Boolean.TRUE.equals(HugeVillage.at(this.level, p.blockPosition()))) {
            result.setReturnValue(null);
            return;
        }
        Raid raid = this.level.getRaidAt(p.blockPosition());
        if (raid == null) {
            // Pre-increment gives the new raid the next id, so 5 becomes 6 and 6 is stored back;
            // the raid is then bound to the player's habitat at the player's source position
            // before being registered.
            raid = new Raid(++this.nextAvailableID, this.level, p.blockPosition());
            ((PlanetRaid) raid).stellarAscent$bind(h, h.source(p.position()));
            this.raidMap.put(raid.getId(), raid);
        }
        // Omen is absorbed while the raid has not started or is still below its maximum omen
        // level.
        if (!raid.isStarted() || raid.getRaidOmenLevel() < raid.getMaxRaidOmenLevel()) raid.absorbRaidOmen(p);
        ((Raids) (Object) this).setDirty();
        result.setReturnValue(raid);
    }

    @Inject(method = "getNearbyRaid", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$correctPlanet(BlockPos pos, int radiusSquared, CallbackInfoReturnable<Raid> result) {
        if (!HugeWorldFormat.enabled(this.level)) return;
        var h = HugeEcology.near(this.level, Vec3.atCenterOf(pos));
        Raid best = null;
        // Starting at radiusSquared admits only raids strictly inside that radius, and each closer
        // match tightens the bound.
        double distance = radiusSquared;
        // With no habitat near pos the result is null, not a vanilla fallback.
        if (h != null) for (Raid raid : this.raidMap.values()) {
            var rh = ((PlanetRaid) raid).stellarAscent$habitat();
            // Raids whose planet has no loaded habitat are skipped, as are stopped raids.
            if (rh != null && rh.planet() == h.planet() && !raid.isStopped() && raid.getCenter().distSqr(pos) < distance) {
                best = raid;
                distance = raid.getCenter().distSqr(pos);
            }
        }
        result.setReturnValue(best);
    }
}
