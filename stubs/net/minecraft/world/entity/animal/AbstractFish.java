// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.AbstractFish: only what this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Concrete here; Minecraft's AbstractFish is abstract.
 */
public class AbstractFish extends WaterAnimal {
    public AbstractFish(EntityType<? extends AbstractFish> type, Level level) { super(type, level); }
}
