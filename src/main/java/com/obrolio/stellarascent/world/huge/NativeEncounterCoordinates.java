/*
 * Converts points and boxes from Sable sub-level plot space into scene space through the
 * containing sub-level's logical pose, leaving anything outside a sub-level unchanged. publish
 * moves entities out of huge-surface patch plots and marks mobs persistent. rememberShip stores a
 * mob's ship plot position in planet body coordinates, and syncShip later reapplies it in a
 * habitat's current scene.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Maps mob encounter positions between sub-level plots and the scene. */
public final class NativeEncounterCoordinates {
    /**
     * Points not inside any sub-level are returned as given.
     */
    public static Vec3 scene(Level level, Vec3 point) {
        SubLevel body = Sable.HELPER.getContaining(level, point); return body == null ? point : body.logicalPose().transformPosition(point);
    }

    /**
     * The sub-level is looked up at the box centre only, and the whole box is transformed by its
     * pose.
     */
    public static AABB scene(Level level, AABB box) {
        SubLevel body = Sable.HELPER.getContaining(level, box.getCenter());
        return body == null ? box : new dev.ryanhcode.sable.companion.math.BoundingBox3d(box).transform(body.logicalPose(), new dev.ryanhcode.sable.companion.math.BoundingBox3d()).toMojang();
    }

    /**
     * Sight is clear when the ray misses or stops in the target's block; a hit inside a sub-level
     * also counts when it is the target mapped into that plot by the inverse pose.
     */
    public static boolean visible(Level level, Vec3 target, Vec3 eye) {
        BlockHitResult hit = level.clip(new ClipContext(eye, target, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, net.minecraft.world.phys.shapes.CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(BlockPos.containing(target))) return true;
        dev.ryanhcode.sable.sublevel.SubLevel body = Sable.HELPER.getContaining(level, hit.getBlockPos());
        return body != null && hit.getBlockPos().equals(BlockPos.containing(body.logicalPose().transformPositionInverse(target)));
    }

    public static void publish(Level level, Entity entity) {
        SubLevel body = Sable.HELPER.getContaining(level, entity.position());
        // Only sub-levels tagged StellarHugeSurfacePatch move the entity and passengers into the
        // scene; near a habitat elsewhere, mobs are only marked persistent in place.
        if (body instanceof ServerSubLevel nativeBody && nativeBody.getUserDataTag() != null && nativeBody.getUserDataTag().getBoolean("StellarHugeSurfacePatch")) {
            entity.getSelfAndPassengers().forEach(e -> {
                e.setPos(body.logicalPose().transformPosition(e.position()));
                if (e instanceof net.minecraft.world.entity.Mob mob) { mob.getPersistentData().putBoolean("StellarStructureResident", true); mob.setPersistenceRequired(); }
            });
        } else if (level instanceof ServerLevel server && HugeEcology.near(server, entity.position()) != null) entity.getSelfAndPassengers().filter(e -> e instanceof net.minecraft.world.entity.Mob).forEach(e -> { ((net.minecraft.world.entity.Mob)e).setPersistenceRequired(); e.getPersistentData().putBoolean("StellarStructureResident", true); });
    }

    public static void rememberShip(net.minecraft.world.entity.Mob mob, BlockPos plot) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        HugeWorldRuntime.Habitat h = HugeEcology.atBlock(level, plot); if (h == null) return;
        // The plot block's bottom centre is kept in body coordinates, so it survives the scene
        // frame moving.
        Vec3 point = scene(level, Vec3.atBottomCenterOf(plot));
        Vector3d body = h.frame().sceneToBody(new Vector3d(point.x, point.y, point.z));
        CompoundTag tag = new CompoundTag(); tag.putDouble("X", body.x); tag.putDouble("Y", body.y); tag.putDouble("Z", body.z);
        mob.getPersistentData().put("StellarEncounterShip", tag);
    }

    static void syncShip(net.minecraft.world.entity.Mob mob, HugeWorldRuntime.Habitat h) {
        if (!mob.getPersistentData().contains("StellarEncounterShip")) return;
        CompoundTag tag = mob.getPersistentData().getCompound("StellarEncounterShip");
        Vector3d p = h.frame().bodyToScene(new Vector3d(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")));
        try {
            // Mob classes without getShipFacing or setShipPosition throw, and the tag is removed
            // so later syncs stop trying; the current facing is kept.
            Direction facing = (Direction)mob.getClass().getMethod("getShipFacing").invoke(mob);
            mob.getClass().getMethod("setShipPosition", BlockPos.class, Direction.class).invoke(mob, BlockPos.containing(p.x, p.y, p.z), facing);
        } catch (ReflectiveOperationException incompatible) { mob.getPersistentData().remove("StellarEncounterShip"); }
    }

    private NativeEncounterCoordinates() {}
}
