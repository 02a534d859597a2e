// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.AbstractSchoolingFish: only what this project calls.
package net.minecraft.world.entity.animal;

public class AbstractSchoolingFish {
}
