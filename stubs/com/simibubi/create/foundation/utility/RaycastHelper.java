// Plain stand-in for the host mod com.simibubi.create.foundation.utility.RaycastHelper: only what this project calls.
package com.simibubi.create.foundation.utility;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class RaycastHelper {
    /** The block the player looks at within range, by block outlines. */
    public static BlockHitResult rayTraceRange(Level level, Player player, double range) {
        Vec3 eye = player.getEyePosition();
        return level.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(range)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }
}
