// Plain stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    public static final int BABY_START_AGE = -24000;
    private int age;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    public void setAge(int age) { this.age = age; }
    @Override public boolean isBaby() { return age < 0; }
}
