/*
 * Adds a fault record to each propulsion thruster block entity and hooks it into the thruster
 * failure logic. ThrusterFailures is ticked before each thruster tick. While it reports the
 * thruster broken, the throttle and thrust getters return 0, and the activity and power checks
 * return false. The broken flag is written on every save. The repair start is written only in
 * client sync packets.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.ThrusterDamage;
import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.obrolio.stellarascent.physics.ThrusterFault;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(value = AbstractThrusterBlockEntity.class, remap = false)
public abstract class ThrusterDamageMixin implements ThrusterDamage {
    @Unique
    private final ThrusterFault stellar$fault = new ThrusterFault();

    @Shadow
    private int startupTicks;

    @Shadow
    private boolean wasOperational;

    @Shadow
    private float fadePower;

    @Shadow
    protected boolean isThrustDirty;

    @Override
    public ThrusterFault stellar$fault() {
        return this.stellar$fault;
    }

    /**
     * Clearing startup ticks, the operational flag and fade power puts the thruster back at a cold
     * start rather than mid-ramp. Thrust is then marked dirty and notifyUpdate is called.
     */
    @Override
    public void stellar$damageChanged() {
        this.startupTicks = 0;
        this.wasOperational = false;
        this.fadePower = 0.0F;
        this.isThrustDirty = true;
        ((AbstractThrusterBlockEntity) (Object) this).notifyUpdate();
    }

    /**
     * Runs at HEAD, so a failure decided this tick already affects the getters used during the
     * rest of the tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void stellar$tick(CallbackInfo ci) {
        ThrusterFailures.tick((AbstractThrusterBlockEntity) (Object) this);
    }

    /**
     * When broken, 0 is returned at HEAD and the original computation is skipped. Otherwise the
     * original runs unchanged.
     */
    @Inject(method = {
            "getEffectiveThrottle",
            "getEffectiveThrustPercentage",
            "getCurrentThrust",
            "getThrottle"
    }, at = @At("HEAD"), cancellable = true)
    private void stellar$noThrust(CallbackInfoReturnable<Float> ci) {
        if (ThrusterFailures.broken((AbstractThrusterBlockEntity) (Object) this)) ci.setReturnValue(0.0F);
    }

    @Inject(method = {"isActive", "isVisuallyActive", "isPowered", "isFadingOut"}, at = @At("HEAD"), cancellable = true)
    private void stellar$inactive(CallbackInfoReturnable<Boolean> ci) {
        if (ThrusterFailures.broken((AbstractThrusterBlockEntity) (Object) this)) ci.setReturnValue(false);
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void stellar$save(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        tag.putBoolean("StellarDebrisDamage", this.stellar$fault.broken());
        if (clientPacket) tag.putLong("StellarRepairStart", this.stellar$fault.repairStart());
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void stellar$load(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Server-side loads, and client packets lacking the key, pass -1 as the repair start.
        this.stellar$fault.load(tag.getBoolean("StellarDebrisDamage"),
                clientPacket && tag.contains("StellarRepairStart") ? tag.getLong("StellarRepairStart") : -1L);
    }
}
