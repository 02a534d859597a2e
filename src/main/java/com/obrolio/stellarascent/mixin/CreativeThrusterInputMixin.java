/*
 * After a creative thruster's redstone input changes, its force is refreshed right away through
 * ImmediateThrusterForce. When the changed block is not the controller, the controller's force is
 * refreshed too, so the multiblock reflects the new input without waiting.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.ImmediateThrusterForce;

import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity",
        remap = false
)
public abstract class CreativeThrusterInputMixin {
    @Inject(method = "setRedstoneInput", at = @At("TAIL"))
    private void stellarAscent$refreshInput(int power, CallbackInfo ci) {
        CreativeThrusterBlockEntity engine = (CreativeThrusterBlockEntity) (Object) this;
        ((ImmediateThrusterForce) engine).stellarAscent$refreshCreativeForce();
        // For a non-controller part the controller is refreshed as well; a part whose controller
        // lookup returns null skips this step.
        if (!engine.isController()) {
            CreativeThrusterBlockEntity controller = engine.getControllerBE();
            if (controller != null) ((ImmediateThrusterForce) controller).stellarAscent$refreshCreativeForce();
        }
    }
}
