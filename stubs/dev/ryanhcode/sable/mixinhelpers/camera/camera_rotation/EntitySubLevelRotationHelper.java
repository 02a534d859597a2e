// Plain stand-in for the host mod dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper: only what this project calls.
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

public class EntitySubLevelRotationHelper {
    public static class Type<T> {}
}
