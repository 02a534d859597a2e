// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Cat: only what this project calls.
package net.minecraft.world.entity.animal;

public class Cat {
}
