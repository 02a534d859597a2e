// Plain stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only what this project calls.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
