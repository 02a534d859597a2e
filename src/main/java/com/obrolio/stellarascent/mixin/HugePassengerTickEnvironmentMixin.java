/*
 * Runs a server player's doTick inside PassengerEnvironment when the level uses the huge format
 * and the player uses the native passenger grid; all other players tick unchanged. enter returns
 * the previously entered level, which is handed back to leave afterwards.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.PassengerEnvironment;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayer.class)
public abstract class HugePassengerTickEnvironmentMixin {
    @WrapMethod(method = "doTick")
    private void stellarAscent$nativeEnvironment(Operation<Void> original) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (!HugeWorldFormat.enabled(player.serverLevel()) || !HugeShipPhysics.usesNativePassengerGrid(player)) {
            original.call();
            return;
        }
        Level old = PassengerEnvironment.enter(player.level());
        try {
            original.call();
        } finally {
            // The finally block restores the previous state even if the tick throws, so the
            // entered state does not outlive this tick.
            PassengerEnvironment.leave(old);
        }
    }
}
