// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.object.rope.RopeHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.object.rope;

public interface RopeHandle {
    public static class AttachmentPoint {}
}
