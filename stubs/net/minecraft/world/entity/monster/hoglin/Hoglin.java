// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.hoglin.Hoglin: only what this project calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}
