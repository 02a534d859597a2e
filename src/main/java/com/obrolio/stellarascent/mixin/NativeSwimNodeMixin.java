package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.SwimNodeEvaluator;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swimming mobs tracked by a sub-level start their path from their position
 * in that sub-level's plot, converted through the body pose when the mob
 * is not inside it.
 */
@Mixin(SwimNodeEvaluator.class)
public abstract class NativeSwimNodeMixin extends NodeEvaluator {

    @Inject(
            method = "getStart",
            at = @At("HEAD"),
            cancellable = true
    )
    private void stellarAscent$nativeSwimmingStart(CallbackInfoReturnable<Node> cir) {
        // Mobs not tracked by any sub-level use the default start node.
        final SubLevel ship = Sable.HELPER.getTrackingSubLevel(this.mob);
        if (ship == null) return;

        // A mob inside the sub-level already has plot coordinates; any other mob is mapped into
        // the plot through the inverse body pose.
        final Vec3 plot = Sable.HELPER.getContaining(this.mob) == ship
                ? this.mob.position()
                : ship.logicalPose().transformPositionInverse(this.mob.position());

        // Start at the lower corner of the mob's width.
        final double r = this.mob.getBbWidth() * 0.5;
        // The y value is rounded from half a block up. For example, a mob at y 64.6 starts from
        // node y 65.
        cir.setReturnValue(this.getNode(
                Mth.floor(plot.x - r), Mth.floor(plot.y + 0.5), Mth.floor(plot.z - r)));
    }
}
