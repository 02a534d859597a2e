// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what this project calls.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class BlockStateBase {}
    public static class Properties {}
}
