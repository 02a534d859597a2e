// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: only what this project calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static class AXIS {}
    public static class FACING {}
    public static class LIT {}
    public static class POWER {}
    public static class POWERED {}
}
