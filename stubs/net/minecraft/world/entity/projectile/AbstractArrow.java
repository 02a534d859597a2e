// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItem = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        setOwner(owner);
        this.pickupItem = pickupItem.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        // Any owner makes the arrow pickable here, but in Minecraft only a player owner does.
        pickup = Pickup.ALLOWED;
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
