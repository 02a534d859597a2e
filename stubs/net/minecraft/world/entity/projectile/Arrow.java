// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow: only what this project calls.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, ItemStack weapon) { super(EntityType.ARROW, owner, level, pickupItem, weapon); }
    public void addEffect(MobEffectInstance effect) { effects.add(effect); }
    @Override protected void onHit(net.minecraft.world.phys.HitResult hit) {
        if (hit instanceof net.minecraft.world.phys.EntityHitResult e && e.getEntity() instanceof net.minecraft.world.entity.LivingEntity target
                && target.hurt(damageSources().mobProjectile(this, getOwner() instanceof net.minecraft.world.entity.LivingEntity l ? l : null), (float) Math.ceil(getDeltaMovement().length() * 2.0)))
            for (MobEffectInstance effect : effects) target.addEffect(effect);
        // The arrow is removed after any hit, blocks included, but in Minecraft an arrow that hits
        // a block stays stuck in it.
        discard();
    }
}
