package com.obrolio.stellarascent.client;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Build flight steers like creative flying: the movement keys push along the look direction and
 * sideways to it, jump and sneak push up and down the player's own up axis. The result is a unit
 * direction, or zero when no key is held or a screen is open.
 */
public final class ClientBuildFlight {
    public static Vec3 direction() {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.screen != null) return Vec3.ZERO;
        var options = minecraft.options;
        // Each axis is -1, 0 or 1, and opposite keys cancel.
        double forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        double strafe = (options.keyRight.isDown() ? 1 : 0) - (options.keyLeft.isDown() ? 1 : 0);
        double lift = (options.keyJump.isDown() ? 1 : 0) - (options.keyShift.isDown() ? 1 : 0);
        if (forward == 0 && strafe == 0 && lift == 0) return Vec3.ZERO;
        Vec3 look = FreeFlightCamera.active(player) ? FreeFlightCamera.direction() : player.getLookAngle().normalize();
        // Up is against the player's gravity, which need not be world up on a cube planet.
        Vec3 up = Vec3.atLowerCornerOf(GravityChangerAPI.getGravityDirection(player).getOpposite().getNormal());
        // Right is look × up, so it always lies across the up axis.
        Vec3 right = look.cross(up);
        // Looking straight along the up axis leaves no sideways direction; strafing then stops.
        right = right.lengthSqr() < 1.0e-12 ? Vec3.ZERO : right.normalize();
        Vec3 sum = look.scale(forward).add(right.scale(strafe)).add(up.scale(lift));
        // Forward plus jump while looking level gives (look + up) / √2. If the pushes cancel, the
        // result is zero.
        return sum.lengthSqr() < 1.0e-12 ? Vec3.ZERO : sum.normalize();
    }

    private ClientBuildFlight() {
    }
}
