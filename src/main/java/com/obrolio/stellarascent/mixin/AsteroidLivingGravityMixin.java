/*
 * Adjusts player movement under reduced gravity from the gravity changer. A player with an active
 * space jetpack cannot jump. A managed player is one mining asteroids or one in a huge world,
 * checked through client state or server state depending on the side. For a managed player, the
 * gravity that travel reads is divided by the gravity strength, and the aiStep velocity cutoff is
 * lowered while gravity is weak.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientAsteroidScene;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class AsteroidLivingGravityMixin {

    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$suitLiftInsteadOfJump(CallbackInfo ci) {
        // Cancelling at HEAD removes the whole jump impulse.
        if ((Object) this instanceof Player player && SpaceJetpack.active(player)) ci.cancel();
    }

    private boolean stellarAscent$mining() {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof Player)) return false;
        // The client reads the local asteroid scene, while the server checks AsteroidTravel for
        // the player.
        return self.level().isClientSide ? ClientAsteroidScene.active()
                : self instanceof ServerPlayer player && AsteroidTravel.local(player);
    }

    private boolean stellarAscent$weakGravity() {
        LivingEntity self = (LivingEntity) (Object) this;
        double strength = GravityChangerAPI.getGravityStrength(self);
        // The lower bound leaves zero and near-zero strength out, so only a real weak pull between
        // 1.0E-6 and 0.25 counts.
        return strength > 1.0E-6D && strength < 0.25D && stellarAscent$managedPlayer();
    }

    private boolean stellarAscent$managedPlayer() {
        LivingEntity self = (LivingEntity) (Object) this;
        return self instanceof Player && (stellarAscent$mining()
                || (self.level().isClientSide ? ClientHugeWorld.local()
                : HugeWorldFormat.enabled(self.level())));
    }

    @ModifyExpressionValue(method = "travel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getGravity()D"))
    private double stellarAscent$oneGravityMultiplier(double gravity) {
        double strength = GravityChangerAPI.getGravityStrength((LivingEntity) (Object) this);
        // Example: gravity 0.08 at strength 0.5 becomes 0.16 in travel. A strength of 0 or less
        // leaves gravity unchanged and avoids dividing by zero.
        return stellarAscent$managedPlayer() && strength > 0.0D ? gravity / strength : gravity;
    }

    @ModifyConstant(method = "aiStep", constant = @Constant(doubleValue = 0.003D))
    private double stellarAscent$weakGravityCanAccumulate(double threshold) {
        // In vanilla aiStep, velocity components below 0.003 are zeroed each tick; with the cutoff
        // at 1.0E-7, small per-tick speeds under weak gravity can build up.
        return stellarAscent$weakGravity() ? 1.0E-7D : threshold;
    }
}
