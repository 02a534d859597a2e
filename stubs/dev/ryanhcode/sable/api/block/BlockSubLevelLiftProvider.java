// Plain stand-in for the host mod dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider: only what this project calls.
package dev.ryanhcode.sable.api.block;

public class BlockSubLevelLiftProvider {
    public static class LiftProviderContext {}
    public static class LiftProviderGroup {}
}
