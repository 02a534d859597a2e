// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only what this project calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {}
}
