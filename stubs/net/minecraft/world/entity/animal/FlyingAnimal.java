// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.FlyingAnimal: only what this project calls.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
    boolean isFlying();
}
