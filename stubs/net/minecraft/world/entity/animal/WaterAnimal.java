// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.WaterAnimal: only what this project calls.
package net.minecraft.world.entity.animal;

public class WaterAnimal {
}
