/*
 * Answers Sable's sky-with-sublevels check from habitat exposure on server levels that use the
 * huge world format. When HugeEcology finds a habitat at the block, the result is the negation of
 * whether the habitat's spawn view finds the point exposed, and Sable's own check is skipped.
 * Everywhere else, Sable's check runs unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.ryanhcode.sable.mixinhelpers.entity.sublevels_block_sky.SubLevelsBlockSkyMixinHelper", remap = false)
public abstract class HugeSkyQueryMixin {
    @Inject(method = "checkSkyWithSublevels", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$boundedSky(Level level, BlockPos pos,
                                                 CallbackInfoReturnable<Boolean> result) {
        // Client levels and levels without the format keep Sable's behaviour.
        if (!(level instanceof ServerLevel server)
                || !HugeWorldFormat.enabled(server)) return;
        HugeWorldRuntime.Habitat h = HugeEcology.atBlock(server, pos);
        // A block with no habitat also falls back to the original check.
        if (h == null) return;
        // Positions inside a sub-level are moved into scene space before the habitat exposure check.
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        // Vec3.atCenterOf gives the block centre, e.g. (3, 64, -2) becomes (3.5, 64.5, -1.5);
        // inside a body that centre is mapped through the body's logical pose.
        Vec3 scene = body == null ? Vec3.atCenterOf(pos)
                : body.logicalPose().transformPosition(Vec3.atCenterOf(pos));
        // The habitat converts the scene point with source, and setting the return value cancels
        // the original method.
        result.setReturnValue(!new HabitatSpawnView(server, h).exposed(h.source(scene)));
    }
}
