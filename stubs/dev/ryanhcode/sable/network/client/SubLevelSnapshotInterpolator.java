// Plain stand-in for the host mod dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator: only what this project calls.
package dev.ryanhcode.sable.network.client;

public class SubLevelSnapshotInterpolator {
    public static class Snapshot {}
}
