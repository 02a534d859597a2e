// Plain stand-in for Minecraft's net.minecraft.world.item.context.UseOnContext: only what this project calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
