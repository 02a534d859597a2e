/*
 * Turns off gravity for non-player entities that map into the cube's core. On each gravity call,
 * the face is found from the dimension and X, and the altitude is measured above the surface
 * heightmap column under the entity. The face then turns these local coordinates into a cube-space
 * position, which CubeSpace.insideCore tests.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.CubeFace;
import com.obrolio.stellarascent.CubeSpace;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class CoreGravityMixin {
    @Shadow public abstract Level level();

    /**
     * Skips gravity for non-player entities whose virtual cube position, built
     * from their altitude above the local terrain, lies inside the core.
     */
    @Inject(method = "applyGravity", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$zeroCoreGravity(CallbackInfo callback) {
        Entity entity = (Entity)(Object)this;
        // Players always keep vanilla gravity.
        if (entity instanceof Player) return;
        CubeFace face = CubeFace.fromPosition(level().dimension(), entity.getX());
        // A null face means the position lies on no cube face, so gravity is left alone.
        if (face == null) return;
        double surface = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(entity.getX()), Mth.floor(entity.getZ()));
        // The surface is the top motion-blocking, non-leaf block of the column. At surface 64 and
        // Y 67 the altitude is 3, and below the surface it goes negative.
        double altitude = entity.getY() - surface;
        Vec3 virtualCore = face.cubePosition(
                face.localX(entity.getX()), altitude,
                face.localZ(entity.getZ()));
        if (CubeSpace.insideCore(virtualCore)) callback.cancel();
    }
}
