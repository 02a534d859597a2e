/*
 * Picks the block position that stands for a player's controller input, and the first source that
 * yields one wins. It tries, in order, the cabin view's eye, a vehicle that Sable reports inside a
 * sub-level, and the plot-bounds centre of the tracked or ridden sub-level when that body is live
 * and not protected. Failing those, it uses the player's eye mapped into the local space of a
 * nearby sub-level, and finally the player's own block position.
 */
package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Resolves the block position used for a player's moving controller input. */
public interface MovingControllerInput {

    void stellarAscent$owner(Level level, UUID owner);

    static BlockPos position(Player player) {
        CabinInteraction.View smooth = CabinInteraction.view(player);
        if (smooth != null) return BlockPos.containing(smooth.eye());
        Entity vehicle = player.getVehicle();
        // The vehicle's position is used only when the vehicle itself sits inside a sub-level.
        if (vehicle != null && Sable.HELPER.getContaining(vehicle) != null) return vehicle.blockPosition();
        SubLevel body = Sable.HELPER.getTrackingOrVehicleSubLevel(player);

        if (body != null && !body.isRemoved() && !CelestialProtection.protectedBody(body)) {
            return BlockPos.containing(body.getPlot().getBoundingBox().toAABB().getCenter());
        }

        BlockPos by = localPosition(player, body);
        if (by != null) return by;
        SubLevelContainer bodies = SubLevelContainer.getContainer(player.level());
        // Scans every sub-level in the level, so the first body in container order whose inflated
        // bounds hold the player's eye decides the position.
        if (bodies != null) for (SubLevel nearby : bodies.getAllSubLevels()) {
            by = localPosition(player, nearby);
            if (by != null) return by;
        }
        return player.blockPosition();
    }

    private static BlockPos localPosition(Player player, SubLevel body) {
        if (body == null || body.isRemoved() || CelestialProtection.protectedBody(body)) return null;
        // The inverse of the body's logical pose turns the world eye position into the body's
        // local plot coordinates.
        Vec3 local = body.logicalPose().transformPositionInverse(player.getEyePosition());
        // Inflating by 2.0 still accepts an eye up to two blocks outside the plot's bounding box.
        if (!body.getPlot().getBoundingBox().toAABB().inflate(2.0).contains(local)) return null;
        return BlockPos.containing(local);
    }
}
