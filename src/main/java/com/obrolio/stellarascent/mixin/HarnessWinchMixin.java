/*
 * Takes over winch reeling for player harness ropes. The winch's attachment point is converted to
 * world space and handed to the harness strand with the winch speed and the server's maximum rope
 * range.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.oxygen.PlayerRopeStrand;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.service.SimConfigService;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RopeWinchBlockEntity.class, remap = false)
public abstract class HarnessWinchMixin {
    @Inject(method = "updateRopeStrandExtension", at = @At("HEAD"), cancellable = true)
    private void stellar$reelHarness(ServerRopeStrand strand, CallbackInfo callback) {
        // Any other strand type returns here and goes through the winch's normal extension logic.
        if (!(strand instanceof PlayerRopeStrand harness)) return;

        RopeWinchBlockEntity self = (RopeWinchBlockEntity) (Object) this;
        Vec3 attachmentPoint = self.getRopeHolder().getAttachmentPoint();
        SubLevel subLevel = Sable.HELPER.getContaining(self);
        // Inside a Sable sub-level the attachment point is in local coordinates, so it is moved
        // through the sub-level's logical pose into world space.
        Vec3 base = subLevel == null ? attachmentPoint
            : subLevel.logicalPose().transformPosition(attachmentPoint);
        double maxRopeRange = SimConfigService.INSTANCE.server().blocks.maxRopeRange.get();
        harness.reel(self.getMovementSpeed(), base, maxRopeRange);
        // Cancelling skips the normal extension update, which would otherwise act on the harness
        // strand as well.
        callback.cancel();
    }
}
