// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Squid: only what this project calls.
package net.minecraft.world.entity.animal;

public class Squid {
}
