// Plain stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: only what this project calls.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
