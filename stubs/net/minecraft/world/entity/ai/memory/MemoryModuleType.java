// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: only what this project calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>();
}
