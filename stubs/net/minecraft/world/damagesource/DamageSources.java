// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only what this project calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Makes a new source on each call without a registry; Minecraft's class looks types up in a
 * registry and reuses unattributed sources.
 */
public class DamageSources {
    public DamageSource cactus() { return new DamageSource(DamageTypes.CACTUS); }
    public DamageSource drown() { return new DamageSource(DamageTypes.DROWN); }
    public DamageSource dryOut() { return new DamageSource(DamageTypes.DRY_OUT); }
    public DamageSource fall() { return new DamageSource(DamageTypes.FALL); }
    public DamageSource generic() { return new DamageSource(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return new DamageSource(DamageTypes.GENERIC_KILL); }
    public DamageSource indirectMagic(Entity cause, Entity direct) { return new DamageSource(DamageTypes.INDIRECT_MAGIC, direct, cause); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity thrower) { return new DamageSource(DamageTypes.MOB_PROJECTILE, projectile, thrower); }
    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource thorns(Entity source) { return new DamageSource(DamageTypes.THORNS, source); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource(DamageTypes.THROWN, projectile, thrower); }
}
