// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED
}
