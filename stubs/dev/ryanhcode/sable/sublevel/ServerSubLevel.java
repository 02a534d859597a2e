// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.ServerSubLevel: only what this project calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.Set;
import java.util.UUID;

public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final LevelPlot plot;
    public static final double TRACKING_RANGE = 256.0;
    private final Object2ObjectMap<ForceGroup, QueuedForceGroup> queuedForceGroups = new Object2ObjectOpenHashMap<>();
    private CompoundTag userDataTag;
    private MassData selfMass = Mass.EMPTY;
    private MassData mergedMass = Mass.EMPTY;
    private final SubLevelHeatMapManager heatMapManager = new SubLevelHeatMapManager(this);

    public ServerSubLevel(ServerLevel level, UUID uniqueId, Pose3dc pose, LevelPlot plot) {
        super(level, uniqueId, pose);
        this.plot = plot;
    }

    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }
    public LevelPlot getPlot() { return plot; }
    public SubLevelHeatMapManager getHeatMapManager() { return heatMapManager; }
    /** The players that the tracking system has this sub-level loaded for. */
    public Set<UUID> getTrackingPlayers() { return SubLevelContainer.getContainer(getLevel()).trackingSystem().trackingPlayers(getUniqueId()); }
    public Object2ObjectMap<ForceGroup, QueuedForceGroup> getQueuedForceGroups() { return queuedForceGroups; }
    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) { return queuedForceGroups.computeIfAbsent(group, g -> new QueuedForceGroup(this::getMassTracker)); }
    public CompoundTag getUserDataTag() { return userDataTag; }
    public void setUserDataTag(CompoundTag tag) { this.userDataTag = tag; }
    public MassData getSelfMassTracker() { return selfMass; }
    public MassData getMassTracker() { return mergedMass; }

    /**
     * Weighs the plot: one unit of mass per solid block, centred on the blocks' centres. The body
     * turns about its centre of mass: the first weighing puts that centre at the pose's position,
     * later ones move the rotation point with the centre and keep the blocks where they are.
     */
    public void buildMassTracker() {
        double[] sum = new double[4];
        plot.forEachSolidBlock((x, y, z) -> { sum[0]++; sum[1] += x + 0.5; sum[2] += y + 0.5; sum[3] += z + 0.5; });
        boolean first = selfMass == Mass.EMPTY;
        selfMass = sum[0] == 0 ? Mass.EMPTY : Mass.of(sum[0], new Vector3d(sum[1], sum[2], sum[3]).div(sum[0]));
        if (selfMass == Mass.EMPTY) return;
        var pose = logicalPose();
        if (!first) pose.position().add(pose.orientation().transform(new Vector3d(selfMass.getCenterOfMass()).sub(pose.rotationPoint()).mul(pose.scale())));
        pose.rotationPoint().set(selfMass.getCenterOfMass());
    }
    /** The merged mass of a body with nothing joined to it is its own mass. */
    public void updateMergedMassData(float partialTick) { mergedMass = selfMass; }
    /** Applies every queued force group to the body through the handle, clearing them. */
    public void applyQueuedForces(SubLevelPhysicsSystem system, RigidBodyHandle handle, double timeStep) {
        for (QueuedForceGroup group : queuedForceGroups.values()) handle.applyForcesAndReset(group.getForceTotal());
    }
    /**
     * Before the physics step: each lift-providing block of the plot adds its drag against the air
     * the body moves through and its lift (its lift scalar, against the dimension's gravity, for its
     * share of the body's mass); the sum, in the body's axes, is applied through the handle.
     */
    public void prePhysicsTick(SubLevelPhysicsSystem physicsSystem, RigidBodyHandle handle, double timeStep) {
        Vector3d gravity = logicalPose().transformNormalInverse(new Vector3d(DimensionPhysicsData.getGravity(getLevel())));
        Vector3d linear = new Vector3d(), angular = new Vector3d();
        BlockSubLevelLiftProvider.LiftProviderGroup group = new BlockSubLevelLiftProvider.LiftProviderGroup();
        int count = plot.getLiftProviders().size();
        for (BlockSubLevelLiftProvider.LiftProviderContext context : plot.getLiftProviders()) {
            if (!(context.state().getBlock() instanceof BlockSubLevelLiftProvider provider)) continue;
            provider.sable$contributeLiftAndDrag(context, this, null, timeStep, latestLinearVelocity, latestAngularVelocity, linear, angular, group);
            linear.fma(-provider.sable$getLiftScalar() * timeStep * getMassTracker().getMass() / count, gravity);
        }
        if (count > 0) handle.applyLinearAndAngularImpulse(linear, angular, true);
    }
    /**
     * The level tick of the body: its heat map splits off the pieces its blocks parted into; one
     * whose bounds' middle height fell 64 blocks below the world's floor is removed.
     */
    public void tick() {
        heatMapManager.tick();
        BoundingBox3dc bounds = boundingBox();
        if ((bounds.minY() + bounds.maxY()) / 2 < getLevel().getMinBuildHeight() - 64)
            SubLevelContainer.getContainer(getLevel()).removeSubLevel(this, SubLevelRemovalReason.REMOVED);
    }
    public void forceUpdateGlobalBounds() { updateBoundingBox(); }

    /** A point-mass-per-block mass: mass, centre, and the tensor of a cube of that mass. */
    private record Mass(double mass, Vector3dc center, Matrix3dc tensor) implements MassData {
        static final Mass EMPTY = new Mass(0, new Vector3d(), new Matrix3d().zero());
        static Mass of(double mass, Vector3dc center) { return new Mass(mass, center, new Matrix3d().scaling(mass / 6.0)); }
        public double getMass() { return mass; }
        public double getInverseMass() { return mass == 0 ? 0 : 1 / mass; }
        public Matrix3dc getInertiaTensor() { return tensor; }
        public Matrix3dc getInverseInertiaTensor() { return mass == 0 ? new Matrix3d().zero() : new Matrix3d(tensor).invert(); }
        public Vector3dc getCenterOfMass() { return center; }
    }
}
