// Plain stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: only what this project calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean showArms;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(EntityType.ARMOR_STAND, level); setPos(x, y, z); }
    /**
     * A plain field here; Minecraft keeps it in synced data.
     */
    public void setShowArms(boolean showArms) { this.showArms = showArms; }
}
