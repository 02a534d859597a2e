// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.horse.AbstractHorse: only what this project calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Concrete here; Minecraft's AbstractHorse is abstract.
 */
public class AbstractHorse extends Animal {
    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
}
