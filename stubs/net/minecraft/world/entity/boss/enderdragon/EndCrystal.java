// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EndCrystal: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    private boolean showBottom = true;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) { super(type, level); }
    public EndCrystal(Level level, double x, double y, double z) { this(EntityType.END_CRYSTAL, level); setPos(x, y, z); }
    /**
     * Plain field here; Minecraft syncs it to clients.
     */
    public void setShowBottom(boolean showBottom) { this.showBottom = showBottom; }
}
