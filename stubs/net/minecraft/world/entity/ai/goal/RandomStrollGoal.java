// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomStrollGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal {
}
