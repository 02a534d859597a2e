// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject: only what this project calls.
package dev.ryanhcode.sable.api.physics.object.rope;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * A rope of points one unit apart (the first segment is `extension` long). Without a handle the points
 * stay where they were put; with one, each step reads them back from the handle.
 */
public abstract class RopePhysicsObject implements ArbitraryPhysicsObject {
    private final UUID id;
    protected final List<Vector3d> points = new ArrayList<>();
    protected double extension = 1.0;
    protected RopeHandle handle;
    private ServerSubLevel startAttachmentSubLevel, endAttachmentSubLevel;
    private final Vector3d startAttachment = new Vector3d(), endAttachment = new Vector3d();

    protected RopePhysicsObject(UUID id, Collection<Vector3d> points) {
        this.id = id;
        for (Vector3d p : points) this.points.add(new Vector3d(p));
    }

    public UUID getId() { return id; }
    public List<Vector3d> getPoints() { return points; }
    public double getExtension() { return extension; }

    public void addPoint(Vector3dc point) { points.add(0, new Vector3d(point)); if (handle != null) handle.addPoint(point); }
    public void removeFirstPoint() { if (!points.isEmpty()) points.remove(0); if (handle != null) handle.removeFirstPoint(); }
    public void updateFirstSegmentExtension(double extension) { this.extension = extension; setFirstSegmentLength(extension); }
    public void setFirstSegmentLength(double length) { if (handle != null) handle.setFirstSegmentLength(length); }

    /** Fixes an end at a point: world space without a body, body-local with one. */
    public void setAttachment(RopeHandle.AttachmentPoint end, Vector3dc point, ServerSubLevel body) {
        if (end == RopeHandle.AttachmentPoint.START) { startAttachment.set(point); startAttachmentSubLevel = body; }
        else { endAttachment.set(point); endAttachmentSubLevel = body; }
        if (handle != null) handle.setAttachment(end, point, body);
    }
    /** Drops the joints to the attached bodies; the ends are then held only as world points. */
    public void removeConstraints() { startAttachmentSubLevel = null; endAttachmentSubLevel = null; }

    @Override public void onAddition(SubLevelPhysicsSystem system) {}
    @Override public void prePhysicsTick(SubLevelPhysicsSystem system, ServerLevel level, double timeStep) { if (handle != null) handle.readPose(points); }
}
