// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.Zombie: only what this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
    private boolean baby;

    @Override public boolean isBaby() { return baby; }
    /**
     * Sets no speed bonus, unlike the game.
     */
    public void setBaby(boolean baby) { this.baby = baby; }
}
