package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientSpaceState;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.client.StaffTargeting;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps cabin, seated and free-flight player avatars visible; other entities are left to vanilla. */
@Mixin(value = EntityRenderer.class, priority = 1100)
public abstract class CabinAvatarVisibilityMixin {

    /**
     * The raised priority places this head check relative to other mods that also inject here.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localAvatar(Entity entity, Frustum frustum, double x, double y, double z,
                                           CallbackInfoReturnable<Boolean> cir) {
        // In space, players stay visible up to a very large distance from the camera.
        if (entity instanceof Player p && ClientSpaceState.inSpace()
                && entity.distanceToSqr(x, y, z) <= 1.0E10D) {
            // The threshold 1.0E10 is a squared distance, about 100,000 blocks.
            cir.setReturnValue(true);
        } else if (entity instanceof Player p
                && (ClientSpacewalk.cabin(p) || stellarAscent$localSeat(p) || FreeFlightCamera.active(p))) {
            // Cabin, seated and free-flight avatars are forced visible; for any other entity
            // vanilla frustum culling decides.
            cir.setReturnValue(true);
        }
    }

    /** A huge-world passenger of a non-planetary ship that is either the local player or shares
     *  the local player's ship. */
    @Unique
    private static boolean stellarAscent$localSeat(Player player) {
        // Only passengers count, and only while the huge-world mode is enabled on the client.
        if (!ClientHugeWorld.enabled() || !player.isPassenger()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        SubLevel ship = Sable.HELPER.getContaining(player.getVehicle());
        // Ships whose name marks them as planetary never count as a shared seat.
        if (ship == null || StaffTargeting.planetary(ship.getName())) return false;
        // True for the local player, or for another player whose vehicle sits on the same ship as
        // the local player's vehicle.
        return player == mc.player || mc.player.getVehicle() != null
                && ship == Sable.HELPER.getContaining(mc.player.getVehicle());
    }
}
