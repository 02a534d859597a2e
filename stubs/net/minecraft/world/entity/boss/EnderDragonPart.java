// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.EnderDragonPart: only what this project calls.
package net.minecraft.world.entity.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;

    /**
     * Width and height are ignored; Minecraft sizes parts.
     */
    public EnderDragonPart(EnderDragon parent, String name, float width, float height) { super(parent.getType(), parent.level()); this.parentMob = parent; this.name = name; }
}
