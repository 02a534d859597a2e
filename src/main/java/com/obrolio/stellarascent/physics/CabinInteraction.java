/*
 * Decides whether a player may interact with a block position on a sub-level. runAuthorized sets
 * one ship in a thread-local scope for the length of an action, and authorized checks positions
 * against that scope. canReach(Player, BlockPos, double) first finds the owning sub-level. It
 * tries containment, then HandPush.body, then the player's tracked sub-level box, then the server
 * spacewalk interaction ship, and hands off to the ship-specific canReach. That test compares
 * squared distances in ship space against the reach plus slop, trying several eye and pose sources
 * in turn. view supplies the cabin eye from server or client spacewalk state.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.NativeSceneIsolation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Authorizes interactions with a sub-level the player can reach. */
public final class CabinInteraction {
    /**
     * Holds the ship authorized on the current thread, and is empty outside runAuthorized, so
     * other threads never see the scope.
     */
    private static final ThreadLocal<SubLevel> AUTHORIZED = new ThreadLocal<>();

    /** True only inside an authorized scope and, for positions outside that body, within 1.5 blocks of extra reach. */
    public static boolean authorized(Player player, BlockPos position) {
        SubLevel authorized = AUTHORIZED.get();
        // A removed ship revokes the scope even while it is still set.
        if (authorized == null || authorized.isRemoved()) return false;
        SubLevel implicit = Sable.HELPER.getContaining(player.level(), position);
        // Positions owned by the authorized body pass outright. Others must have their centre
        // inside the body's plot box grown by one block, and be within reach plus 1.5.
        if (implicit != authorized && HandPush.body(player.level(), position) != authorized) {
            AABB global = authorized.getPlot().getBoundingBox().toAABB().inflate(1.0);
            return global.contains(Vec3.atCenterOf(position)) && canReach(player, authorized, position, 1.5);
        }
        return true;
    }

    public static void runAuthorized(SubLevel ship, Runnable action) {
        // Saving the outer value lets nested calls restore it. The finally block restores it even
        // when the action throws, and removes the entry when there was no outer scope.
        SubLevel previous = AUTHORIZED.get();
        AUTHORIZED.set(ship);
        try { action.run(); }
        finally {
            if (previous == null) AUTHORIZED.remove();
            else AUTHORIZED.set(previous);
        }
    }

    /** The ship a cabin viewer stands in and their eye position. */
    public record View(SubLevel ship, Vec3 eye) {}

    /** Resolves the sub-level owning the position, then tests reach against it. */
    public static boolean canReach(Player p, BlockPos pos, double slop) {
        // Owning ship lookup order: direct containment first, then HandPush.body.
        SubLevel ship = Sable.HELPER.getContaining(p.level(), pos);
        if (ship == null) ship = HandPush.body(p.level(), pos);
        if (ship == null) {
            // As a fallback, the ship tracking the player counts only when the block centre lies
            // in its plot box grown by one block.
            SubLevel tracked = ((EntityMovementExtension) p).sable$getTrackingSubLevel();
            if (tracked != null && !tracked.isRemoved()) {
                AABB global = tracked.getPlot().getBoundingBox().toAABB().inflate(1.0);
                if (global.contains(Vec3.atCenterOf(pos))) ship = tracked;
            }
        }
        // Only server players in an active spacewalk get this last fallback, which uses the
        // unexpanded plot box.
        if (ship == null && p instanceof ServerPlayer server && HugeSpacewalk.active(server)) {
            ServerSubLevel near = HugeSpacewalk.interactionShip(server);
            if (near != null && !near.isRemoved() && near.getPlot().getBoundingBox().toAABB().contains(Vec3.atCenterOf(pos))) {
                ship = near;
            }
        }
        return ship != null && !ship.isRemoved() && canReach(p, ship, pos, slop);
    }

    /** The interaction radius test, measured in the owning ship's coordinates. */
    public static boolean canReach(Player p, SubLevel ship, BlockPos pos, double slop) {
        if (ship == null || ship.isRemoved()) return false;
        // A spacewalker's interaction ship accepts any block inside its plot box, with no distance
        // check.
        if (p instanceof ServerPlayer server && HugeSpacewalk.active(server)
                && HugeSpacewalk.interactionShip(server) == ship
                && ship.getPlot().getBoundingBox().toAABB().contains(Vec3.atCenterOf(pos))) {
            return true;
        }
        // The isolation rule applies only to sub-levels that are neither server nor client
        // sub-levels.
        if (!(ship instanceof ServerSubLevel) && !(ship instanceof ClientSubLevel)
                && !NativeSceneIsolation.allows(p, ship)) return false;
        AABB block = new AABB(pos);
        // The threshold is squared so it compares with distanceToSqr. For example, reach 4.5 plus
        // slop 1.5 gives 36.
        double range = Math.pow(p.blockInteractionRange() + slop, 2.0);
        // When this ship tracks the player, only plot containment decides and distance is ignored.
        if (Sable.HELPER.getTrackingSubLevel(p) == ship)
            return ship.getPlot().getBoundingBox().toAABB().contains(Vec3.atCenterOf(pos));
        View view = view(p);
        // A cabin viewer on this ship is judged from the view's eye as is, without a pose
        // transform.
        if (view != null && view.ship() == ship) return block.distanceToSqr(view.eye()) < range;
        Vec3 eye = p.getEyePosition();
        if (block.distanceToSqr(ship.logicalPose().transformPositionInverse(eye)) < range) return true;
        // On the client the render pose and camera can differ from the logical pose, so that pair
        // is tried as well.
        if (p.level().isClientSide && ship instanceof ClientSubLevel client) {
            Minecraft minecraft = Minecraft.getInstance();
            Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
            return block.distanceToSqr(client.renderPose().transformPositionInverse(camera)) < range;
        }
        // The previous pose accepts a block that was in reach before the ship's latest move.
        if (block.distanceToSqr(ship.lastPose().transformPositionInverse(eye)) < range) return true;
        AABB world = ship.boundingBox().toMojang();
        // Last resort: the eye within reach of the world bounding box grown by eight blocks, and of
        // the target block grown by eight blocks in ship space.
        return world.inflate(8.0).distanceToSqr(eye) < range
                && block.inflate(8.0).distanceToSqr(ship.logicalPose().transformPositionInverse(eye)) < range;
    }

    /**
     * Returns null for a player not in a cabin. On the server the eye is the cabin feet raised by
     * the eye height.
     */
    public static View view(Player p) {
        if (p instanceof ServerPlayer server) {
            Vec3 feet = HugeSpacewalk.cabinFeet(server);
            return feet == null ? null :
                new View(HugeSpacewalk.nearbyShip(server), feet.add(0, p.getEyeHeight(), 0));
        }
        if (p.level().isClientSide && ClientSpacewalk.cabin(p)) {
            Vec3 feet = ClientSpacewalk.cabinFeet();
            SubLevel ship = ClientSpacewalk.ship();
            Vec3 eye = ClientSpacewalk.cabinEye(1, p.getEyeHeight());
            // With no cabin eye, the feet plus eye height are used. Otherwise the eye is mapped
            // into ship space by the logical pose.
            return new View(ship, eye == null ? feet.add(0, p.getEyeHeight(), 0) :
                ship.logicalPose().transformPositionInverse(eye));
        }
        return null;
    }

    private CabinInteraction() {
    }
}
