/*
 * Gives each of Create's server-side manual frequency entries a level and an owning player's UUID,
 * set through the MovingControllerInput interface. While orbital gravity is active in that level,
 * the entry's getLocation answers with the owner's position instead of its stored one. In every
 * other case the original method runs. The owner must be set before this has any effect; the
 * handler mixin sets it after each received press.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.MovingControllerInput;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives Create's server-side controller entries a Level and player UUID owner. */
@Mixin(
    targets = "com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler$ManualFrequencyEntry",
    remap = false
)
public abstract class MovingControllerEntryMixin implements MovingControllerInput {
    /**
     * Both stay null until stellarAscent$owner is called.
     */
    @Unique private Level stellarAscent$level;
    @Unique private UUID stellarAscent$player;

    @Override
    public void stellarAscent$owner(Level level, UUID player) {
        stellarAscent$level = level;
        stellarAscent$player = player;
    }

    /** While orbital gravity is active, the entry reports its owning player's position. */
    @Inject(method = "getLocation", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$followController(
        CallbackInfoReturnable<BlockPos> stellarAscent$out
    ) {
        // With no owner bound yet, or with gravity off, the original getLocation runs unchanged.
        if (stellarAscent$level == null || !SceneOrbitalGravity.active(stellarAscent$level)) return;
        Player controller = stellarAscent$level.getPlayerByUUID(stellarAscent$player);
        // A player who is not in the level leaves the original location in place.
        if (controller != null) stellarAscent$out.setReturnValue(MovingControllerInput.position(controller));
    }
}
