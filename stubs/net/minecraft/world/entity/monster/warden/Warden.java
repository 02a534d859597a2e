// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden: only what this project calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
