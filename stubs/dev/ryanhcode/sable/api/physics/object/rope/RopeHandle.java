// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.object.rope.RopeHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.object.rope;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.List;

/** The physics side of a rope: its points, its two ends' attachments, and its first segment's length. */
public interface RopeHandle {
    enum AttachmentPoint { START, END }

    void readPose(List<Vector3d> destination);
    void setAttachment(AttachmentPoint end, Vector3dc point, ServerSubLevel body);
    void setFirstSegmentLength(double length);
    void addPoint(Vector3dc point);
    void removeFirstPoint();
    void wakeUp();
    void remove();
}
