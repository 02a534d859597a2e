// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.Sheep: only what this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }
    private DyeColor color = DyeColor.WHITE;

    /**
     * Always white here; Minecraft returns the stored wool colour.
     */
    public DyeColor getColor() { return color; }
}
