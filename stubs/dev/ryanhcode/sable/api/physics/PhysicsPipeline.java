// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.PhysicsPipeline: only what this project calls.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The physics world of one level: the bodies' poses, the terrain sections they collide with, and the joints between them. */
public abstract class PhysicsPipeline {
    private final Map<Long, LevelChunkSection> terrainSections = new HashMap<>();
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();

    public Pose3d readPose(ServerSubLevel body, Pose3d dest) { return dest.set(body.logicalPose()); }
    public void teleport(ServerSubLevel body, Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }
    public void resetVelocity(ServerSubLevel body) { body.latestLinearVelocity.zero(); body.latestAngularVelocity.zero(); }
    /** An impulse at a point, both in the body's local (plot) frame. */
    public abstract void applyImpulse(PhysicsPipelineBody body, Vector3dc point, Vector3dc impulse);
    /** A linear impulse and an angular impulse about the centre of mass, in the body's local axes. */
    public abstract void applyLinearAndAngularImpulse(PhysicsPipelineBody body, Vector3dc linear, Vector3dc angular, boolean wake);
    /** Mass or shape of the body changed: its mass is weighed again. */
    public void onStatsChanged(ServerSubLevel body) { body.buildMassTracker(); body.updateMergedMassData(1.0f); }

    public void handleChunkSectionAddition(LevelChunkSection section, int x, int y, int z, boolean uploadNow) { terrainSections.put(SectionPos.asLong(x, y, z), section); }
    public void handleChunkSectionRemoval(int x, int y, int z) { terrainSections.remove(SectionPos.asLong(x, y, z)); }

    public GenericConstraintHandle addConstraint(ServerSubLevel a, ServerSubLevel b, GenericConstraintConfiguration configuration) {
        return add(new GenericConstraintHandle(this, a, b, configuration));
    }
    public FreeConstraintHandle addConstraint(ServerSubLevel a, ServerSubLevel b, FreeConstraintConfiguration configuration) {
        return add(new FreeConstraintHandle(this, a, b, configuration));
    }
    private <H extends PhysicsConstraintHandle> H add(H handle) { constraints.add(handle); return handle; }
    public boolean removeConstraint(PhysicsConstraintHandle handle) { return constraints.remove(handle); }
    public boolean hasConstraint(PhysicsConstraintHandle handle) { return constraints.contains(handle); }
    /** The bodies joined to the given one by a constraint. */
    public List<ServerSubLevel> connectedTo(ServerSubLevel body) {
        List<ServerSubLevel> out = new ArrayList<>();
        for (PhysicsConstraintHandle c : constraints) {
            if (c.getFirst() == body && c.getSecond() != null) out.add(c.getSecond());
            if (c.getSecond() == body && c.getFirst() != null) out.add(c.getFirst());
        }
        return out;
    }
}
