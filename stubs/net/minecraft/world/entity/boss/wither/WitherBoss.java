// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss: only what this project calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
