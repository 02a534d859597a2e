// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.horse.TraderLlama: only what this project calls.
package net.minecraft.world.entity.animal.horse;

public class TraderLlama {
}
