// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.horse.SkeletonHorse: only what this project calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends AbstractHorse {
    public SkeletonHorse(EntityType<? extends SkeletonHorse> type, Level level) { super(type, level); }
    private boolean trap;

    /**
     * Only stores the flag; Minecraft also adds or removes the trap goal.
     */
    public void setTrap(boolean trap) { this.trap = trap; }
}
