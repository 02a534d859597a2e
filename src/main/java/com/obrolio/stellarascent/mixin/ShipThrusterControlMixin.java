/*
 * Changes how the Propulsion thruster block entity behaves for thrusters inside a server sub-level
 * that is not a protected body while huge-ship physics is active. Each tick, such a thruster
 * re-reads the neighbour redstone signal. For creative thrusters, the input setters recompute
 * startup state, update interval and thrust at once, and startup is forced straight to on or off
 * instead of ramping. Managed thrusters also skip their own particle emission, and
 * stellar$resetCopy clears control and thrust state for a copied thruster.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.CopiedThruster;
import com.obrolio.stellarascent.physics.ImmediateThrusterForce;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterData;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes a connected creative-mode thruster an immediate force source for the frame that changes its input. */
@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity", remap = false)
public abstract class ShipThrusterControlMixin extends BlockEntity implements ImmediateThrusterForce, CopiedThruster {
    @Shadow private int startupTicks;
    @Shadow private boolean wasOperational;
    @Shadow private float fadePower;
    @Shadow protected boolean isThrustDirty;
    @Shadow protected int redstoneInput;
    @Shadow protected float digitalInput;
    @Shadow private long lastThrustUpdateGameTime;
    @Shadow protected ThrusterData thrusterData;

    protected ShipThrusterControlMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow public abstract void setRedstoneInput(int signal);

    @Override
    public void stellar$resetCopy() {
        // Zeroes both inputs, the startup values and the stored thrust, and sets the last update
        // time to -1; isThrustDirty and setChanged mark the entity for recomputation and saving.
        redstoneInput = 0;
        digitalInput = 0f;
        startupTicks = 0;
        wasOperational = false;
        fadePower = 0f;
        thrusterData.setThrust(0f);
        lastThrustUpdateGameTime = -1L;
        isThrustDirty = true;
        setChanged();
    }

    @Shadow public abstract float getPower();
    @Shadow public abstract boolean isController();
    @Shadow public abstract int getEmptyBlocks();
    @Shadow public abstract boolean isCreative();
    @Shadow public abstract void updateThrust(BlockState state);
    /**
     * Shadowed private methods need a body to compile; the target's method replaces it, so the
     * throw never runs.
     */
    @Shadow private boolean updateStartupState() { throw new AssertionError(); }
    @Shadow private void updateThrustUpdateInterval() { throw new AssertionError(); }

    @Inject(method = { "setRedstoneInput", "setDigitalInput" }, at = @At("TAIL"))
    private void stellarAscent$immediateCreativeForce(CallbackInfo ci) {
        stellarAscent$refreshCreativeForce();
    }

    @Override
    public void stellarAscent$refreshCreativeForce() {
        // Returns on the client, when thrust is not dirty, or for unmanaged or non-creative
        // thrusters, so only changed creative inputs trigger work.
        if (level == null || level.isClientSide || !isThrustDirty || !stellarAscent$managed() || !isCreative()) return;
        // Recomputes inside the setter call itself; updateStartupState is intercepted by
        // stellarAscent$creativeResponse below.
        updateStartupState();
        updateThrustUpdateInterval();
        updateThrust(getBlockState());
    }

    @Inject(method = "updateStartupState", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$creativeResponse(CallbackInfoReturnable<Boolean> cir) {
        if (!isCreative() || !stellarAscent$managed()) return;
        float power = getPower();
        // Example: a controller with power 0.4 and three empty blocks is on, giving 10 startup
        // ticks and fade 0.4; power at or below 1.0e-5, or zero empty blocks, gives 0 and 0.
        boolean on = isController() && power > 1.0e-5f && getEmptyBlocks() > 0;
        int ticks = on ? 10 : 0;
        float fade = on ? power : 0f;
        // When the values already match, nothing is dirtied or sent and the method reports false.
        boolean changed = startupTicks != ticks || wasOperational != on || fadePower != fade;
        startupTicks = ticks;
        wasOperational = on;
        fadePower = fade;
        if (changed) {
            isThrustDirty = true;
            setChanged();
            ((SmartBlockEntity) (Object) this).notifyUpdate();
        }
        // The returned flag replaces the original method's result, so its own logic never runs for
        // these thrusters.
        cir.setReturnValue(changed);
    }

    @Unique
    private boolean stellarAscent$managed() {
        if (level == null || !HugeShipPhysics.active(level)) return false;
        SubLevel ship = Sable.HELPER.getContaining(level, worldPosition);
        // Client sub-levels and positions outside any sub-level fail the instanceof test.
        return ship instanceof ServerSubLevel server && !CelestialProtection.protectedBody(server);
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void stellarAscent$refreshWiring(CallbackInfo ci) {
        // Managed thrusters read the neighbouring redstone signal every tick.
        if (stellarAscent$managed()) setRedstoneInput(level.getBestNeighborSignal(worldPosition));
    }

    @Inject(method = "emitResolvedParticles", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localPlume(Level level, BlockPos pos, BlockState state, CallbackInfo ci) {
        // Managed thrusters skip Propulsion's own particle emission.
        if (stellarAscent$managed()) ci.cancel();
    }
}
