// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Bee: only what this project calls.
package net.minecraft.world.entity.animal;

public class Bee {
}
