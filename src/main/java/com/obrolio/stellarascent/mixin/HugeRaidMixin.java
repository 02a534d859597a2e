/*
 * Binds a vanilla raid to a point on a planet's body so it follows the planet rather than a fixed
 * world position. stellarAscent$bind stores the planet index and a body-space point, and
 * stellarAscent$habitat looks up a loaded habitat of that planet on each call. While managed, tick
 * freezes when no habitat is found and otherwise recomputes the scene-space center. Its
 * chunk-loaded and entity-ticking checks report habitat presence instead, and wave spawns come
 * from the habitat's ground. The binding is written into and read back from the raid's saved tag.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeSpecialSpawns;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PlanetRaid;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Raid.class)
public abstract class HugeRaidMixin implements PlanetRaid {
    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    private BlockPos center;

    @Shadow
    private Optional<BlockPos> waveSpawnPos;

    @Shadow
    @Final
    private ServerBossEvent raidEvent;

    /**
     * -1 marks a raid with no planet binding; such raids follow vanilla rules in every hook below.
     */
    @Unique
    private int stellarAscent$planet = -1;

    /**
     * Raid center in the planet's body coordinates, converted to scene coordinates on each use.
     */
    @Unique
    private Vector3d stellarAscent$body;

    @Override
    public boolean stellarAscent$managed() {
        // Managed needs both the planet index and the body point; bind and load always set them
        // together.
        return this.stellarAscent$planet >= 0 && this.stellarAscent$body != null;
    }

    @Override
    public void stellarAscent$bind(HugeWorldRuntime.Habitat h, BlockPos source) {
        this.stellarAscent$planet = h.planet();
        this.stellarAscent$body = h.bodyPoint(source);
    }

    @Override
    public HugeWorldRuntime.Habitat stellarAscent$habitat() {
        if (!this.stellarAscent$managed()) return null;
        // Returns the first habitat of the same planet whose source position for the raid's
        // current scene point is loaded, or null when none is.
        for (var h : HugeWorldRuntime.habitats(this.level)) if (h.planet() == this.stellarAscent$planet) {
            Vector3d p = h.frame().bodyToScene(this.stellarAscent$body);
            if (h.loaded(h.source(new Vec3(p.x, p.y, p.z)))) return h;
        }
        return null;
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$residentRaid(CallbackInfo callback) {
        if (!this.stellarAscent$managed()) return;
        var h = this.stellarAscent$habitat();
        if (h == null) {
            // Hiding the boss bar and cancelling pauses the raid while its planet is not loaded,
            // without stopping it.
            this.raidEvent.setVisible(false);
            callback.cancel();
        } else {
            // The center is recomputed from the body point every tick; BlockPos.containing floors
            // each axis, so 10.7 becomes 10 and -0.2 becomes -1.
            Vector3d p = h.frame().bodyToScene(this.stellarAscent$body);
            var next = BlockPos.containing(p.x, p.y, p.z);
            if (!next.equals(this.center)) {
                this.center = next;
                // Clearing the cached wave spawn makes vanilla pick a fresh spawn position around
                // the moved center.
                this.waveSpawnPos = Optional.empty();
            }
            this.raidEvent.setVisible(true);
        }
    }

    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;hasChunkAt(Lnet/minecraft/core/BlockPos;)Z"
            )
    )
    private boolean stellarAscent$residentCenter(ServerLevel l, BlockPos p, Operation<Boolean> original) {
        // For managed raids the loaded-chunk check becomes habitat presence; other raids keep the
        // vanilla call.
        return this.stellarAscent$managed() ? this.stellarAscent$habitat() != null : original.call(l, p);
    }

    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;isPositionEntityTicking(Lnet/minecraft/core/BlockPos;)Z"
            )
    )
    private boolean stellarAscent$residentWave(ServerLevel l, BlockPos p, Operation<Boolean> original) {
        // Same substitution for the entity-ticking check inside tick.
        return this.stellarAscent$managed() ? this.stellarAscent$habitat() != null : original.call(l, p);
    }

    @Inject(method = "findRandomSpawnPos", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$nativeWaveOnSurface(int phase, int tries, CallbackInfoReturnable<BlockPos> result) {
        if (!this.stellarAscent$managed()) return;
        var h = this.stellarAscent$habitat();
        BlockPos position = null;
        if (h != null) {
            // Searches the habitat's ground around the center's source position, passing 64 for
            // phase 0 and 32 otherwise, then converts the hit back through body space to scene
            // coordinates.
            BlockPos at = HugeSpecialSpawns.ground(this.level, h, h.source(Vec3.atCenterOf(this.center)), phase == 0 ? 64 : 32);
            if (at != null) {
                Vector3d p = h.frame().bodyToScene(h.bodyPoint(at));
                position = BlockPos.containing(p.x, p.y, p.z);
            }
        }
        // Always set, even to null, so the vanilla random search never runs for a managed raid;
        // null means no spawn position this call.
        result.setReturnValue(position);
    }

    @Inject(method = "save", at = @At("RETURN"))
    private void stellarAscent$saveBody(CompoundTag tag, CallbackInfoReturnable<CompoundTag> result) {
        // Only managed raids write the extra keys, so unmanaged raids save exactly as vanilla
        // does.
        if (this.stellarAscent$managed()) {
            tag.putInt("StellarPlanet", this.stellarAscent$planet);
            tag.putDouble("StellarX", this.stellarAscent$body.x);
            tag.putDouble("StellarY", this.stellarAscent$body.y);
            tag.putDouble("StellarZ", this.stellarAscent$body.z);
        }
    }

    @Inject(method = "<init>(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void stellarAscent$loadBody(ServerLevel l, CompoundTag tag, CallbackInfo callback) {
        // StellarPlanet alone decides whether a loaded raid is managed; missing coordinate keys
        // read as 0.
        if (tag.contains("StellarPlanet")) {
            this.stellarAscent$planet = tag.getInt("StellarPlanet");
            this.stellarAscent$body = new Vector3d(tag.getDouble("StellarX"), tag.getDouble("StellarY"), tag.getDouble("StellarZ"));
        }
    }
}
