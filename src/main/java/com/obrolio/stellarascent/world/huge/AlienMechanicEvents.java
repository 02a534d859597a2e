/*
 * Makes projectiles tagged AlienSpit deal 2 thrown damage, credited to their owner, to any entity
 * they hit on the server. The event is not cancelled, so the projectile's normal impact still
 * follows.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class AlienMechanicEvents {
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        if (p.level().isClientSide || !p.getPersistentData().getBoolean("AlienSpit")) return;
        if (event.getRayTraceResult() instanceof EntityHitResult hit)
            hit.getEntity().hurt(p.damageSources().thrown(p, p.getOwner()), 2.0f);
    }
}
