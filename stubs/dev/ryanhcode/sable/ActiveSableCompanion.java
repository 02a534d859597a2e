// Plain stand-in for the host mod dev.ryanhcode.sable.ActiveSableCompanion: only what this project calls.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.client.Minecraft;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.List;

/** Finds the sub-level that holds a block, point or entity, and moves points out of sub-levels. */
public class ActiveSableCompanion {
    /** The sub-level whose plot holds the given chunk, or null. */
    public SubLevel getContaining(Level level, ChunkPos chunk) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(chunk);
        return plot == null ? null : container.getSubLevel(plot.getSubLevel().getUniqueId());
    }
    public SubLevel getContaining(Level level, BlockPos pos) { return getContaining(level, new ChunkPos(pos)); }
    public SubLevel getContaining(Level level, double x, double z) { return getContaining(level, new ChunkPos(((int) Math.floor(x)) >> 4, ((int) Math.floor(z)) >> 4)); }
    public SubLevel getContaining(Level level, Vec3 pos) { return getContaining(level, pos.x, pos.z); }
    public SubLevel getContaining(Level level, Vector3dc pos) { return getContaining(level, pos.x(), pos.z()); }
    public SubLevel getContaining(BlockEntity blockEntity) { return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos()); }
    public SubLevel getContaining(Entity entity) { return getContaining(entity.level(), entity.position()); }

    /** The client sub-level holding the position, in the client's level. */
    public ClientSubLevel getContainingClient(BlockPos pos) { return client(getContaining(Minecraft.getInstance().level, pos)); }
    public ClientSubLevel getContainingClient(Vec3 pos) { return client(getContaining(Minecraft.getInstance().level, pos)); }
    public ClientSubLevel getContainingClient(BlockEntity blockEntity) { return getContainingClient(blockEntity.getBlockPos()); }
    private static ClientSubLevel client(SubLevel subLevel) { return subLevel instanceof ClientSubLevel c ? c : null; }

    /** The sub-level an entity stands on, as the host's entity movement keeps it. */
    public SubLevel getTrackingSubLevel(Entity entity) {
        return entity instanceof EntityMovementExtension movement ? movement.sable$getTrackingSubLevel() : null;
    }
    /** The sub-level that holds the entity's vehicle, or null. */
    public SubLevel getVehicleSubLevel(Entity entity) {
        Entity vehicle = entity.getVehicle();
        return vehicle == null ? null : getContaining(vehicle);
    }
    public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
        SubLevel tracking = getTrackingSubLevel(entity);
        return tracking != null ? tracking : getVehicleSubLevel(entity);
    }

    /** World velocity of a plot point of the sub-level: linear + angular x (point - centre of mass), in world space. */
    public Vector3d getVelocity(Level level, SubLevel subLevel, Vector3dc plotPoint, Vector3d dest) {
        if (!(subLevel instanceof ServerSubLevel body)) {
            Vector3d now = subLevel.logicalPose().transformPosition(new Vector3d(plotPoint));
            return dest.set(now).sub(subLevel.lastPose().transformPosition(new Vector3d(plotPoint))).mul(20.0);
        }
        Vector3d lever = body.logicalPose().transformNormal(new Vector3d(plotPoint).sub(body.getMassTracker().getCenterOfMass()));
        return dest.set(body.latestAngularVelocity).cross(lever).add(body.latestLinearVelocity);
    }

    /** A point in a plot moved into the world through its sub-level's pose; other points are returned as they are. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        SubLevel subLevel = getContaining(level, pos);
        return subLevel == null ? pos : subLevel.logicalPose().transformPosition(pos);
    }
    public Vector3d projectOutOfSubLevel(Level level, Vector3d pos) {
        SubLevel subLevel = getContaining(level, pos);
        return subLevel == null ? pos : subLevel.logicalPose().transformPosition(pos);
    }

    /** The sub-levels whose world bounds meet the box. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3dc bounds) {
        List<SubLevel> hits = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) for (SubLevel s : container.getAllSubLevels()) if (!s.isRemoved() && s.boundingBox().intersects(bounds)) hits.add(s);
        return hits;
    }
    /** The entity's feet: half its height below its position along its own down axis. */
    public Vector3d getFeetPos(Entity entity, float halfHeight, Quaterniondc orientation) {
        Vec3 p = entity.position();
        return orientation.transform(new Vector3d(0, -halfHeight, 0)).add(p.x, p.y, p.z);
    }
    /** Where an entity's eyes are between two ticks. */
    public Vec3 getEyePositionInterpolated(Entity entity, float partialTick) { return entity.getEyePosition(partialTick); }
}
