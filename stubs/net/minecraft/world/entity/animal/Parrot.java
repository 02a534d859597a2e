// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Parrot: only what this project calls.
package net.minecraft.world.entity.animal;

public class Parrot {
}
