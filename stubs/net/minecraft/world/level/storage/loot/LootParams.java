// Plain stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: only what this project calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder<T, U> {}
}
