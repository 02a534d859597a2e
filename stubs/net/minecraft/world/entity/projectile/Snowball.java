// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.Snowball: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Snowball extends Projectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    /**
     * A blaze takes no damage here, unlike Minecraft, where a snowball deals it 3.
     */
    public Snowball(Level level, LivingEntity shooter) { this(EntityType.SNOWBALL, level); setOwner(shooter); setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ()); }
}
