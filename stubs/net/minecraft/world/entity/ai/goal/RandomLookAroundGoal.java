// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal {
}
