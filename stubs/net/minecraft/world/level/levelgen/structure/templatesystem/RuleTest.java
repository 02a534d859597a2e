// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest: only what this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RuleTest {
    public abstract boolean test(BlockState state, RandomSource random);
}
