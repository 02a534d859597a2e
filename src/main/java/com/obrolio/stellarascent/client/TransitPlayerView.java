/*
 * Freezes the local player's own motion while TransitPresentation reports them parked, based on
 * the client's transit state, whether the asteroid scene is active, and whether the player is
 * riding or sleeping. At the start of each client tick a parked player has velocity, fall
 * distance, ground state, walk animation and Sable's tracked sub-level and inherited velocity
 * cleared. During FOV calculation the movement-based modifier is divided back out.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.TransitPresentation;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class TransitPlayerView {
    /**
     * Only the client's own player can be parked; null or any other player gives false.
     */
    public static boolean parked(net.minecraft.world.entity.player.Player player) {
        return player != null && player == Minecraft.getInstance().player && TransitPresentation.parked(
                ClientUniverse.transit(), ClientAsteroidScene.active(), player.isPassenger(), player.isSleeping());
    }

    public static void stopCarrier(net.minecraft.world.entity.player.Player player) {
        player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        player.fallDistance = 0;
        player.setOnGround(false);
        player.walkAnimation.setSpeed(0);
        player.walkAnimation.update(0, 1);
        ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
        ((LivingEntityMovementExtension) player).sable$getInheritedVelocity().zero();
    }

    @SubscribeEvent
    public static void before(ClientTickEvent.Pre event) {
        var player = Minecraft.getInstance().player;
        if (parked(player)) stopCarrier(player);
    }

    /**
     * Runs at highest priority and divides by the factor motionFov derives from flying, the
     * movement speed attribute and walking speed; for example a modifier of 1.1 with a factor of
     * 1.1 becomes 1.0.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fov(ComputeFovModifierEvent event) {
        var p = event.getPlayer();
        if (!parked(p)) return;
        var factor = TransitPresentation.motionFov(p.getAbilities().flying,
                (float) p.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED),
                p.getAbilities().getWalkingSpeed());
        event.setNewFovModifier(event.getNewFovModifier() / factor);
    }

    private TransitPlayerView() {
    }
}
