/*
 * Lets a ShipSnapshotHistory take over a Sable snapshot interpolator once it reports itself
 * managed, feeding it from HugeShipFramePacket frames instead of the interpolator's own snapshot
 * and stop messages. Packets enter through stellarAscent$sample, which hands them to the history
 * along with the shared buffer and running pose. Each managed tick advances a clock that never
 * moves backwards, prunes the buffer and resamples the running pose, and getSampleAt is answered
 * by the history whenever it can. Every path locks on the buffer, so packet intake, ticking,
 * sampling and clearing never interleave.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeMotionClock;
import com.obrolio.stellarascent.network.HugeShipFramePacket;
import com.obrolio.stellarascent.world.huge.ShipInterpolationReset;
import com.obrolio.stellarascent.world.huge.ShipSnapshotHistory;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelSnapshotInterpolator.class, remap = false)
public abstract class HugeShipInterpolationMixin implements ShipInterpolationReset {
    @Shadow @Final private Pose3d runningSnapshot;
    @Shadow @Final public ObjectArrayList<SubLevelSnapshotInterpolator.Snapshot> buffer;
    @Shadow private boolean stopped;

    /**
     * Decides whether this interpolator is managed and produces samples from the buffer.
     */
    @Unique private final ShipSnapshotHistory stellarAscent$history = new ShipSnapshotHistory();
    /**
     * Highest clock used by the managed tick; starting at -Double.MAX_VALUE lets the first sampled
     * clock win the max.
     */
    @Unique private double stellarAscent$lastClock = -Double.MAX_VALUE;

    @Override
    public boolean stellarAscent$managed() {
        return stellarAscent$history.managed();
    }

    @Override
    public void stellarAscent$clear() {
        // Buffer, history and clock are reset together under one lock, so the next tick starts
        // from its own clock rather than a stale maximum.
        synchronized (buffer) {
            buffer.clear();
            stellarAscent$history.clear();
            stellarAscent$lastClock = -Double.MAX_VALUE;
        }
    }

    @Inject(method = "getSampleAt", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$continuousPoweredMotion(double clock, Pose3d destination, CallbackInfo ci) {
        synchronized (buffer) {
            // When the history writes a pose into destination the original interpolation is
            // skipped; otherwise the original getSampleAt runs.
            if (stellarAscent$history.sample(buffer, clock, destination)) ci.cancel();
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$keepVelocityHistory(double clock, CallbackInfo ci) {
        synchronized (buffer) {
            // Unmanaged interpolators fall through to the original tick.
            if (!stellarAscent$history.managed()) return;
            // The incoming clock is replaced by NativeMotionClock's sample and clamped to the last
            // one, e.g. last 10.0 and sample 9.8 give 10.0.
            clock = stellarAscent$lastClock = Math.max(stellarAscent$lastClock, NativeMotionClock.sample(clock));
            ShipSnapshotHistory.prune(buffer, clock);
            // Resampling goes through getSampleAt, so the injection above still applies; if
            // pruning empties the buffer, runningSnapshot keeps its last pose.
            if (!buffer.isEmpty()) ((SubLevelSnapshotInterpolator) (Object) this).getSampleAt(clock, runningSnapshot);
            // Once managed, the original tick never runs.
            ci.cancel();
        }
    }

    @Override
    public void stellarAscent$sample(HugeShipFramePacket packet) {
        synchronized (buffer) {
            stellarAscent$history.accept(packet, buffer, runningSnapshot);
            // Each accepted frame also clears the shadowed stopped flag.
            stopped = false;
        }
    }

    @Inject(method = "receiveSnapshot", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$rejectOldFrame(int tick, Pose3dc pose, CallbackInfo ci) {
        synchronized (buffer) {
            // Once managed, ordinary snapshots are dropped so they cannot mix with the frames the
            // history places in buffer.
            if (stellarAscent$history.managed()) ci.cancel();
        }
    }

    @Inject(method = "receiveStop", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$rejectUntaggedStop(CallbackInfo ci) {
        synchronized (buffer) {
            // Plain stop messages are dropped too while the history manages the buffer.
            if (stellarAscent$history.managed()) ci.cancel();
        }
    }
}
