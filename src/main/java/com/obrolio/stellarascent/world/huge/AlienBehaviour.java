/*
 * Turns an alien's genome traits into behaviour. configure builds the trait set and sets
 * attributes and gear; tick runs movement and combat every server tick, then runs ecology effects
 * once a second per entity. companionTick drives loyal bonded creatures, while interact, hit, hurt
 * and died react to player use, melee hits, incoming damage and death. configure must run first:
 * until then the set is empty and every has check is false. Cooldown ticks and the fuse live only
 * in this object's fields. Keeper, trust, stay flag and game-time deadlines live in the entity's
 * persistent data, and a stored AlienKeeper UUID is what makes a creature bonded.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.genetics.BotanicalHybrid;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.InheritedAbilities;

import gravitychanger.api.GravityChangerAPI;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * A procedural alien's genome-derived traits made behavioural: configuration, ticking,
 * interaction, combat reactions and death. The keeper of a tamed creature is stored in its
 * persistent data.
 */
public final class AlienBehaviour {
    /**
     * Owning entity; every world query, attribute change and persistent-data access in this class
     * goes through it.
     */
    private final ProceduralAlienEntity alien;
    /**
     * Starts empty, so has returns false for every trait until configure assigns the real set.
     */
    private EnumSet<AlienTraits.Trait> traits = EnumSet.noneOf(AlienTraits.Trait.class);
    /**
     * Tick count until which seekingShade reports true; seekShade sets it to tickCount + 60 after
     * a path starts.
     */
    private int shadeUntil;
    /**
     * Consecutive ticks an explosive creature has spent in range of its target; it counts toward
     * 40 and drops to 0 whenever the conditions lapse.
     */
    private int fuse;
    /**
     * Shared blink cooldown in tickCount units: a TELEPORTER blink in tick sets it 100 ahead and a
     * COUNTER_BLINK in hurt sets it 80 ahead, so either use delays the other.
     */
    private int blinkAt;
    /**
     * Next tick at which a SPITTER may fire; it is set 60 ticks ahead per shot.
     */
    private int spitAt;
    /**
     * THORNS and ELECTRIC retaliation keep separate 20- and 40-tick cooldowns.
     */
    private int thornAt;
    private int shockAt;

    /**
     * True only inside the 60-tick window after a shade path started, and only while the trait and
     * native daytime still hold, so nightfall ends it early.
     */
    public boolean seekingShade() {
        return alien.tickCount < shadeUntil && has(AlienTraits.Trait.SUN_SENSITIVE) && alien.nativeDay();
    }

    public AlienBehaviour(ProceduralAlienEntity alien) {
        this.alien = alien;
    }

    public boolean has(AlienTraits.Trait t) {
        return traits.contains(t);
    }

    /**
     * Wraps the current set object; because configure assigns a new set, a view taken before
     * configure keeps showing the old one.
     */
    public Set<AlienTraits.Trait> traits() {
        return Collections.unmodifiableSet(traits);
    }

    /**
     * Either trait makes hurt retaliate regardless of docility or keeper, and makes tick skip both
     * the bonded follow block and the idle predation block.
     */
    public boolean indiscriminate() {
        return has(AlienTraits.Trait.BERSERKER) || has(AlienTraits.Trait.OUTSIDER_AGGRESSION);
    }

    /**
     * All three are needed; configure already strips LOYAL_COMPANION when TAMEABLE is missing.
     */
    public boolean companion() {
        return has(AlienTraits.Trait.LOYAL_COMPANION) && has(AlienTraits.Trait.TAMEABLE) && bonded();
    }

    /**
     * The stay flag counts only while bonded, so a leftover flag on a feral creature has no effect
     * here.
     */
    public boolean staying() {
        return bonded() && alien.getPersistentData().getBoolean("AlienStay");
    }

    /** True when {@code target} is the protected keeper (or their pet): loyal beasts never
     *  attack the player they follow. */
    public boolean ownerProtected(LivingEntity target) {
        // companion() is checked first, which guarantees that AlienKeeper exists before it is
        // read. There are three protected cases: the target is the keeper; the target is a tamable
        // animal owned by the keeper; or the target is another bonded alien with the same keeper.
        return companion() && target != null
            && (target.getUUID().equals(alien.getPersistentData().getUUID("AlienKeeper"))
                || (target instanceof TamableAnimal pet
                    && alien.getPersistentData().getUUID("AlienKeeper").equals(pet.getOwnerUUID()))
                || (target instanceof ProceduralAlienEntity alienPet && alienPet.behaviour().bonded()
                    && alien.getPersistentData().getUUID("AlienKeeper")
                        .equals(alienPet.getPersistentData().getUUID("AlienKeeper"))));
    }

    public boolean bonded() {
        return alien.getPersistentData().hasUUID("AlienKeeper");
    }

    /**
     * Order matters: the genome traits come first, then environment adjustments, then a lab-genome
     * override, then the botanical hook and the TAMEABLE check, and finally attributes. Each
     * attribute is reset to its default before trait overrides, so calling configure again removes
     * bonuses from traits that are gone.
     */
    public void configure() {
        traits = AlienTraits.of(alien.genomeSeed(), alien.limbCount(), alien.aquatic());
        // Fliers and swimmers cannot tunnel; a creature left without traits gets a species resource.
        if ((alien.flying() || alien.aquatic()) && traits.remove(AlienTraits.Trait.TUNNELLING) && traits.isEmpty()) {
            traits.add(AlienTraits.Trait.SPECIES_RESOURCE);
        }
        // An InnerNether ecology drops the daylight and grazing traits. For three seeds in four it
        // also swaps SHY for ALIEN_HUNTER: seed 8 gives floorMod 0 and keeps SHY, while seed -3
        // gives 1 and becomes a hunter. floorMod keeps negative seeds in 0..3.
        if (alien.getPersistentData().getCompound("Ecology").getBoolean("InnerNether")) {
            traits.remove(AlienTraits.Trait.DIURNAL_SPAWN);
            traits.remove(AlienTraits.Trait.SUN_SENSITIVE);
            traits.remove(AlienTraits.Trait.GRAZER);
            if (Math.floorMod(alien.genomeSeed(), 4) != 0) {
                traits.remove(AlienTraits.Trait.SHY);
                traits.add(AlienTraits.Trait.ALIEN_HUNTER);
            }
        }
        // A non-empty lab genome replaces the whole set and discards the adjustments above; the
        // botanical hook and the LOYAL_COMPANION check below still apply to it.
        if (!alien.labGenome().isEmpty()) {
            traits = Genomes.traits(alien.labGenome(), AlienTraits.Trait.class);
        }
        BotanicalHybrid.configure(alien, traits);
        if (!has(AlienTraits.Trait.TAMEABLE)) {
            traits.remove(AlienTraits.Trait.LOYAL_COMPANION);
        }
        // Leapers get 0.6 plus the seed's low byte over 1024, a range of 0.6 to about 0.849; a
        // seed whose low byte is 0x80 gives 0.725. Every other creature gets 0.42.
        alien.getAttribute(Attributes.JUMP_STRENGTH).setBaseValue(has(AlienTraits.Trait.LEAPER)
            ? 0.6 + (alien.genomeSeed() & 0xFFL) / 1024.0 : 0.42);
        alien.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.0);
        alien.getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).setBaseValue(0.0);
        alien.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(0.6);
        alien.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER).setBaseValue(1.0);
        alien.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(32.0);
        alien.setCanPickUpLoot(has(AlienTraits.Trait.SCAVENGER));
        if (has(AlienTraits.Trait.HEAVY)) {
            alien.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.7);
            alien.getAttribute(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE).setBaseValue(0.8);
        }
        if (has(AlienTraits.Trait.REACH)) {
            alien.getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.2);
        }
        if (has(AlienTraits.Trait.SLOW_FALL)) {
            alien.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER).setBaseValue(0.1);
        }
        if (has(AlienTraits.Trait.ECHOLOCATION)) {
            alien.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(64.0);
        }
        if (has(AlienTraits.Trait.SCAVENGER)) {
            alien.setCanPickUpLoot(true);
        }
        // Weapon users are armed with a tool chosen by genome.
        if (!alien.level().isClientSide && has(AlienTraits.Trait.WEAPON_USER) && alien.getMainHandItem().isEmpty()) {
            Item[] tiers = {Items.WOODEN_SWORD, Items.STONE_AXE, Items.IRON_SWORD, Items.GOLDEN_AXE, Items.DIAMOND_SWORD};
            alien.setItemSlot(EquipmentSlot.MAINHAND,
                new ItemStack(tiers[Math.floorMod(alien.genomeSeed(), tiers.length)]));
        }
    }

    /** Spawn filtering from the same traits that drive behaviour. */
    public boolean naturalSpawn(boolean day, int light) {
        return AlienTraits.spawnAllowed(traits, day, light);
    }

    /**
     * Inside a habitat, the position is mapped to habitat source coordinates and then to the world
     * plot block; elsewhere it is the entity's own block. The cast requires a server level, which
     * tick ensures before calling.
     */
    private BlockPos terrain() {
        HugeWorldRuntime.Habitat h = HugeEcology.near((ServerLevel) alien.level(), alien.position());
        return h == null ? alien.blockPosition() : h.plot(h.source(alien.position()));
    }

    /**
     * Living same-genome creatures other than this one, found in the bounding box grown by radius
     * on each side.
     */
    private List<ProceduralAlienEntity> neighbours(double radius) {
        return alien.level().getEntitiesOfClass(ProceduralAlienEntity.class, alien.getBoundingBox().inflate(radius),
            other -> other != alien && other.isAlive() && other.genomeSeed() == alien.genomeSeed());
    }

    /**
     * Same filter as neighbours, but the box is grown from the feet point, so the radius is
     * measured from the position and not from the body's edges.
     */
    private List<ProceduralAlienEntity> residentKin(double radius) {
        return alien.level().getEntitiesOfClass(ProceduralAlienEntity.class,
            new AABB(alien.position(), alien.position()).inflate(radius),
            other -> other != alien && other.isAlive() && other.genomeSeed() == alien.genomeSeed());
    }

    /**
     * Tries up to 12 random spots around the creature's habitat source position. It takes the
     * first loaded spot that is passable, has solid ground below and is not exposed to the sky.
     * Only that spot is tried: if pathing fails, shadeUntil stays unchanged and the search simply
     * repeats on the next once-a-second call.
     */
    private void seekShade(ServerLevel level) {
        if (alien.isVehicle()) {
            return;
        }
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, alien.position());
        if (habitat == null) {
            return;
        }
        HabitatSpawnView view = new HabitatSpawnView(level, habitat);
        BlockPos origin = habitat.source(alien.position());
        for (int i = 0; i < 12; i++) {
            // Offsets are -10..10 horizontally and -3..3 vertically.
            BlockPos candidate = origin.offset(alien.getRandom().nextInt(21) - 10,
                alien.getRandom().nextInt(7) - 3, alien.getRandom().nextInt(21) - 10);
            // The spot and both vertical neighbours must be loaded before their plot block states
            // are read.
            if (habitat.loaded(candidate) && habitat.loaded(candidate.below()) && habitat.loaded(candidate.above())) {
                BlockPos plot = habitat.plot(candidate);
                if (level.getBlockState(plot).getCollisionShape(level, plot).isEmpty()
                    && !level.getBlockState(habitat.plot(candidate.below())).getCollisionShape(level, habitat.plot(candidate.below())).isEmpty()
                    && !view.exposed(candidate)) {
                    // Habitat body coordinates are converted to scene coordinates for navigation;
                    // the target is cleared so fleeing the sun overrides combat.
                    Vector3d scene = habitat.frame().bodyToScene(habitat.bodyPoint(candidate));
                    alien.setTarget(null);
                    if (alien.getNavigation().moveTo(scene.x, scene.y, scene.z, 1.3)) {
                        // 60 ticks is three seconds at the standard 20 ticks per second.
                        shadeUntil = alien.tickCount + 60;
                    }
                    return;
                }
            }
        }
    }

    /**
     * The last keeper hurt timestamps already answered; starting at -1 makes the first observed
     * timestamp count as new.
     */
    private int defendedAt = -1;
    private int assistedAt = -1;

    /** Loyalty logic: fight off whatever attacked the keeper, answer when the keeper strikes
     *  something, follow, and teleport near the keeper when they get too far. */
    public void companionTick() {
        // Runs only on the server and only for companions.
        if (!(alien.level() instanceof ServerLevel level) || !companion()) {
            return;
        }
        // Sitting drops the target and stops horizontal motion every tick while keeping vertical
        // motion, so the creature still falls.
        if (staying()) {
            alien.setTarget(null);
            alien.getNavigation().stop();
            alien.setDeltaMovement(alien.getDeltaMovement().multiply(0, 1, 0));
            return;
        }
        // The keeper is found only among players in this level; if the keeper is absent or dead,
        // nothing happens.
        Player owner = level.getPlayerByUUID(alien.getPersistentData().getUUID("AlienKeeper"));
        if (owner == null || !owner.isAlive()) {
            return;
        }
        // Each new hurt timestamp on the keeper yields at most one new target.
        LivingEntity target = null;
        // Defending the keeper takes precedence: the assist check runs only when no new attacker
        // was found this tick.
        if (owner.getLastHurtByMobTimestamp() != defendedAt) {
            defendedAt = owner.getLastHurtByMobTimestamp();
            target = owner.getLastHurtByMob();
        }
        if (target == null && owner.getLastHurtMobTimestamp() != assistedAt) {
            assistedAt = owner.getLastHurtMobTimestamp();
            target = owner.getLastHurtMob();
        }
        // The target must be alive, must not be this creature or on the keeper's side, must not be
        // kin-protected, and must not be a creative or spectator player.
        if (target != null && target.isAlive() && target != alien && !ownerProtected(target)
            && !alien.ecology().kinProtected(target)
            && (!(target instanceof Player p) || (!p.isCreative() && !p.isSpectator()))) {
            alien.setTarget(target);
        }
        if (alien.getTarget() != null && !alien.getTarget().isAlive()) {
            alien.setTarget(null);
        }
        // Runs every 10 ticks and never while ridden.
        if (alien.tickCount % 10 == 0 && !alien.isVehicle()) {
            // 144 is 12 blocks squared.
            if (alien.distanceToSqr(owner) > 144) {
                // Require clear space on solid ground within a few blocks of the keeper.
                HugeWorldRuntime.Habitat h = HugeEcology.near(level, owner.position());
                // Up to 10 attempts. Inside a habitat, ground within 4 of the keeper's source
                // position is used, lifted by 0.05. Elsewhere, a random column offset by -3..3 at
                // the keeper's height is used, and it needs a loaded chunk and a sturdy top face
                // below. If all attempts fail, the creature falls through to normal following.
                for (int i = 0; i < 10; i++) {
                    Vec3 to;
                    if (h != null) {
                        BlockPos ground = HugeSpecialSpawns.ground(level, h,
                            h.source(owner.position()), 4);
                        if (ground == null) {
                            continue;
                        }
                        Vector3d pt = h.frame().bodyToScene(h.bodyPoint(ground));
                        to = new Vec3(pt.x, pt.y + 0.05, pt.z);
                    } else {
                        BlockPos pos = owner.blockPosition().offset(alien.getRandom().nextInt(7) - 3,
                            0, alien.getRandom().nextInt(7) - 3);
                        if (!level.hasChunkAt(pos) || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                            continue;
                        }
                        to = Vec3.atBottomCenterOf(pos);
                    }
                    // Rejects spots within 2 blocks (4 squared) of the keeper and spots where the
                    // moved bounding box would collide.
                    if (to.distanceToSqr(owner.position()) < 4 || !level.noCollision(alien, alien.getBoundingBox().move(to.subtract(alien.position())))) {
                        continue;
                    }
                    // Zeroing velocity and stopping navigation keeps the old path from dragging
                    // the creature back; the return skips following for this tick.
                    alien.teleportTo(to.x, to.y, to.z);
                    alien.setDeltaMovement(Vec3.ZERO);
                    alien.getNavigation().stop();
                    return;
                }
            }
            // Beyond 3 blocks with no target, the creature follows: at 1.2 speed by path, or at a
            // fixed 0.22 velocity for fliers and swimmers. The distance check also keeps normalize
            // away from a zero vector. Within 3 blocks it stops moving horizontally.
            if (alien.getTarget() == null && alien.distanceToSqr(owner) > 9) {
                if (alien.flying() || alien.aquatic()) {
                    // Fliers and swimmers cannot path: glide toward the keeper directly.
                    alien.setDeltaMovement(owner.position().subtract(alien.position()).normalize().scale(0.22));
                } else {
                    alien.getNavigation().moveTo(owner, 1.2);
                }
            } else if (alien.getTarget() == null) {
                alien.getNavigation().stop();
                alien.setDeltaMovement(alien.getDeltaMovement().multiply(0, 1, 0));
            }
        }
    }

    public void tick() {
        if (!(alien.level() instanceof ServerLevel level)) {
            return;
        }
        // Both hooks run on every server tick, ahead of everything else, including the tick an
        // explosive creature detonates.
        InheritedAbilities.tick(alien);
        BotanicalHybrid.tick(alien);
        int tick = alien.tickCount;
        CompoundTag data = alien.getPersistentData();
        LivingEntity target = alien.getTarget();
        // Wall climbing: drift upward along walls in short bursts.
        if (!alien.isVehicle() && (has(AlienTraits.Trait.CLIMBER) || has(AlienTraits.Trait.HOOKED_CLAWS)) && alien.horizontalCollision) {
            Vec3 up = Vec3.atLowerCornerOf(GravityChangerAPI.getGravityDirection(alien).getOpposite().getNormal());
            Vec3 velocity = alien.getDeltaMovement();
            alien.setDeltaMovement(velocity.add(
                up.scale(0.18 - velocity.dot(up))));
        }
        // Scales world-y speed by 0.65 whenever falling faster than 0.12, so -0.5 becomes -0.325.
        if (!alien.isVehicle() && has(AlienTraits.Trait.SLOW_FALL) && alien.getDeltaMovement().y < -0.12) {
            alien.setDeltaMovement(alien.getDeltaMovement().multiply(1, 0.65, 1));
        }
        // --- per-tick organic behaviours ---
        if (has(AlienTraits.Trait.EXPLOSIVE) && !bonded() && target != null && alien.distanceToSqr(target) < 25
            && alien.hasLineOfSight(target)) {
            alien.setSwell(++fuse);
            if (fuse >= 40) {
                alien.discard();
                level.explode(alien, alien.getX(), alien.getY(), alien.getZ(), 2.5F, Level.ExplosionInteraction.MOB);
                return;
            }
        } else {
            fuse = 0;
            alien.setSwell(0);
        }
        // Fires at targets within 20 blocks (400 squared). The shot is tagged AlienSpit in its
        // persistent data. The aim adds 12% of the horizontal distance as lift: a level target 10
        // blocks away is aimed 1.2 higher. Speed is 1.2 and inaccuracy 4.
        if (has(AlienTraits.Trait.SPITTER) && target != null && tick >= spitAt
            && alien.distanceToSqr(target) < 400 && alien.hasLineOfSight(target)) {
            spitAt = tick + 60;
            Snowball spit = new Snowball(level, alien);
            spit.getPersistentData().putBoolean("AlienSpit", true);
            Vec3 aim = target.getEyePosition().subtract(alien.getEyePosition());
            spit.shoot(aim.x, aim.y + aim.horizontalDistance() * 0.12, aim.z, 1.2F, 4F);
            level.addFreshEntity(spit);
            alien.voice(AlienVoice.Action.ATTACK);
        }
        // Every 40 ticks, a charger dashes at 1.8 speed toward a visible target between 8 and 20
        // blocks away.
        if (has(AlienTraits.Trait.CHARGER) && target != null && tick % 40 == 0
            && alien.distanceToSqr(target) > 64 && alien.distanceToSqr(target) < 400 && alien.hasLineOfSight(target)) {
            alien.getNavigation().moveTo(target, 1.8);
        }
        // --- bonded creatures: drop attacks on the keeper, then stay or follow. ---
        if (bonded() && !indiscriminate()
            && (!has(AlienTraits.Trait.SELF_DEFENCE) || alien.getTarget() == null)) {
            if (target instanceof Player p && p.getUUID().equals(data.getUUID("AlienKeeper"))) {
                alien.setTarget(null);
            }
            if (data.getBoolean("AlienStay") && !alien.isVehicle()) {
                alien.getNavigation().stop();
                alien.setDeltaMovement(alien.getDeltaMovement().multiply(0, 1, 0));
            } else if (tick % 20 == 0 && !alien.isVehicle() && !alien.hearing().blind()) {
                Player owner = level.getPlayerByUUID(data.getUUID("AlienKeeper"));
                if (owner != null && alien.distanceToSqr(owner) > 36 && alien.distanceToSqr(owner) < 4096) {
                    if (alien.flying() || alien.swimming()) {
                        alien.setDeltaMovement(alien.getDeltaMovement().lerp(
                            owner.position().subtract(alien.position()).normalize().scale(0.25), 0.25));
                    } else {
                        alien.getNavigation().moveTo(owner, 1.15);
                    }
                }
            }
        }
        // --- ecology heartbeat: everything below runs once a second. ---
        if (Math.floorMod(tick + alien.getId(), 20) != 0) {
            return;
        }
        AlienReplication.tick(alien);
        alien.ecology().social();
        // Computed once and reused for the substrate, sand and grass checks below.
        BlockPos at = terrain();
        // Heals 1 per second only inside a non-deep habitat, where sampled rain is above 0.12,
        // acid is below 0.05, no snow falls and the eye position is rain-exposed.
        if (has(AlienTraits.Trait.RAIN_DRINKER) && alien.getHealth() < alien.getMaxHealth()) {
            HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, alien.position());
            if (habitat != null && !habitat.deep()) {
                PlanetWeather.State weather = HugeWeather.sample(level, habitat, habitat.source(alien.position()));
                if (weather.rain() > 0.12 && weather.acid() < 0.05 && !weather.snow()
                    && HugeWeather.rainExposed(level, habitat, alien.getEyePosition())) {
                    alien.heal(1.0F);
                }
            }
        }
        if (has(AlienTraits.Trait.MUDSKIPPER) || has(AlienTraits.Trait.FROST_WALKER)) {
            // Outside a habitat, the block one step along gravity from the terrain position is
            // used; inside one, the block directly below the plot position is used.
            BlockState substrate = level.getBlockState(
                HugeEcology.near(level, alien.position()) == null ? at.relative(GravityChangerAPI.getGravityDirection(alien)) : at.below());
            if (has(AlienTraits.Trait.MUDSKIPPER) && alien.onGround()
                && (substrate.is(Blocks.MUD) || substrate.is(Blocks.PACKED_MUD) || substrate.is(Blocks.CLAY))) {
                effect(alien, MobEffects.MOVEMENT_SPEED, 60);
            }
            if (has(AlienTraits.Trait.FROST_WALKER)) {
                // Sheds 40 frozen ticks per second, never going below 0.
                alien.setTicksFrozen(Math.max(0, alien.getTicksFrozen() - 40));
                if (alien.onGround() && (substrate.is(Blocks.ICE) || substrate.is(Blocks.PACKED_ICE)
                    || substrate.is(Blocks.BLUE_ICE) || substrate.is(Blocks.SNOW_BLOCK) || substrate.is(Blocks.SNOW))) {
                    effect(alien, MobEffects.MOVEMENT_SPEED, 60);
                }
            }
        }
        // Only the first passenger is covered, and only while the creature stands on ground.
        if (has(AlienTraits.Trait.STEADY_CARRIER) && alien.onGround() && alien.getFirstPassenger() instanceof LivingEntity passenger) {
            effect(passenger, MobEffects.DAMAGE_RESISTANCE, 40);
        }
        // Shoaling: steer toward the centre of nearby swimming kin.
        if (has(AlienTraits.Trait.SHOALING) && alien.swimming() && !alien.watchLocked()
            && !alien.isVehicle() && target == null) {
            // Takes the six nearest swimming kin within 12. Those within 3 blocks (9 squared) are
            // left out of the centroid, and the creature blends a quarter of the way toward a
            // 0.1-speed heading. With friends at (10,0,0) and (0,0,10) relative to it, the
            // centroid is (5,0,5) and the heading is about (0.071,0,0.071).
            List<ProceduralAlienEntity> kin = residentKin(12.0).stream()
                .filter(ProceduralAlienEntity::swimming)
                .sorted(Comparator.comparingDouble(alien::distanceToSqr)).limit(6).toList();
            if (!kin.isEmpty()) {
                Vec3 sum = Vec3.ZERO;
                int count = 0;
                for (ProceduralAlienEntity friend : kin) {
                    if (alien.distanceToSqr(friend) > 9) {
                        sum = sum.add(friend.position());
                        count++;
                    }
                }
                if (count > 0) {
                    Vec3 direction = sum.scale(1.0 / count).subtract(alien.position()).normalize().scale(0.1);
                    alien.setDeltaMovement(alien.getDeltaMovement().lerp(direction, 0.25));
                }
            }
        }
        // Brood care tends all kin, feral or tame alike.
        if (has(AlienTraits.Trait.BROOD_TENDER) && Math.floorMod(tick + alien.getId(), 100) == 0) {
            int n = 0;
            for (ProceduralAlienEntity child : residentKin(8.0)) {
                if (child.isBaby() && child.getHealth() < child.getMaxHealth()) {
                    child.heal(1.0F);
                    if (++n == 3) { break; }
                }
            }
        }
        if (has(AlienTraits.Trait.CURRENT_RIDER) && alien.isInWater()) {
            effect(alien, MobEffects.DOLPHINS_GRACE, 60);
        }
        // Light level 7 or below counts as dusk.
        if (has(AlienTraits.Trait.DUSK_RUNNER) && HabitatSpawnView.light(level, alien.blockPosition()) <= 7) {
            effect(alien, MobEffects.MOVEMENT_SPEED, 60);
        }
        if (has(AlienTraits.Trait.SAND_STRIDER) && alien.onGround()
            && level.getBlockState(at.relative(GravityChangerAPI.getGravityDirection(alien))).is(BlockTags.SAND)) {
            effect(alien, MobEffects.MOVEMENT_SPEED, 60);
        }
        // Defensive curl: brief resistance while grounded, still and untargeted.
        if (has(AlienTraits.Trait.DEFENSIVE_CURL) && alien.onGround() && alien.getDeltaMovement().lengthSqr() < 0.002
            && alien.getTarget() == null) {
            effect(alien, MobEffects.DAMAGE_RESISTANCE, 25);
        }
        if (has(AlienTraits.Trait.NIGHT_SIGHT) && alien.getFirstPassenger() instanceof LivingEntity rider) {
            effect(rider, MobEffects.NIGHT_VISION, 240);
        }
        if (has(AlienTraits.Trait.ADRENALINE) && alien.getHealth() < alien.getMaxHealth() * 0.5F) {
            effect(alien, MobEffects.MOVEMENT_SPEED, 60);
        }
        if (has(AlienTraits.Trait.HARDENING) && alien.getHealth() < alien.getMaxHealth() * 0.5F) {
            effect(alien, MobEffects.DAMAGE_RESISTANCE, 60);
        }
        // Pulls at most the first six live item entities within 6 blocks toward a point 0.3 above
        // the feet, adding 0.15 speed each second. hurtMarked makes the changed velocity get sent
        // to clients.
        if (has(AlienTraits.Trait.MAGNETIC) && !alien.isVehicle()) {
            List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, alien.getBoundingBox().inflate(6.0), Entity::isAlive);
            for (int i = 0; i < Math.min(6, items.size()); i++) {
                ItemEntity item = items.get(i);
                item.setDeltaMovement(item.getDeltaMovement().add(alien.position().add(0, 0.3, 0)
                    .subtract(item.position()).normalize().scale(0.15)));
                item.hurtMarked = true;
            }
        }
        // A five-second sub-cycle: 100 is a multiple of 20, so it always coincides with the
        // once-a-second gate.
        if (Math.floorMod(tick + alien.getId(), 100) == 0) {
            if (has(AlienTraits.Trait.BASKING) && alien.onGround() && alien.nativeDay() && alien.sunExposed()
                && alien.getDeltaMovement().lengthSqr() < 0.002 && alien.getTarget() == null && alien.getHealth() < alien.getMaxHealth()) {
                alien.heal(1.0F);
            }
            if (has(AlienTraits.Trait.FILTER_FEEDER) && alien.isUnderWater()
                && alien.getDeltaMovement().lengthSqr() < 0.003 && alien.getTarget() == null && alien.getHealth() < alien.getMaxHealth()) {
                alien.heal(1.0F);
            }
            // Below half health, gives speed for 80 ticks to up to three same-genome neighbours
            // within 8 blocks, and calls out only if at least one was rallied.
            if (has(AlienTraits.Trait.KIN_RALLY) && alien.getHealth() < alien.getMaxHealth() * 0.5F) {
                int rallied = 0;
                for (ProceduralAlienEntity kin : neighbours(8.0)) {
                    effect(kin, MobEffects.MOVEMENT_SPEED, 80);
                    if (++rallied == 3) { break; }
                }
                if (rallied > 0) {
                    alien.voice(AlienVoice.Action.INTERACT);
                }
            }
            // Removes at most one harmful effect every five seconds, namely the first the stream
            // yields.
            if (has(AlienTraits.Trait.CLEANSING)) {
                alien.getActiveEffects().stream().filter(e -> !e.getEffect().value().isBeneficial())
                    .findFirst().ifPresent(e -> alien.removeEffect(e.getEffect()));
            }
            // Heals up to three injured same-genome neighbours by 1 each.
            if (has(AlienTraits.Trait.MEDIC)) {
                int healed = 0;
                for (ProceduralAlienEntity other : neighbours(8.0)) {
                    if (other.getHealth() < other.getMaxHealth()) {
                        other.heal(1.0F);
                        if (++healed == 3) { break; }
                    }
                }
            }
            // Weakens a visible target within 12 blocks (144 squared).
            if (has(AlienTraits.Trait.INTIMIDATING) && target != null && alien.distanceToSqr(target) < 144 && alien.hasLineOfSight(target)) {
                effect(target, MobEffects.WEAKNESS, 60);
                alien.voice(AlienVoice.Action.VOCAL);
            }
        }
        // Works only above 75% health. A stored 0 means no deadline yet, so the first pass
        // schedules one 6000 ticks ahead. When due, the creature drops a scute, loses 1 health and
        // reschedules. A deadline passed while below 75% simply fires once health recovers.
        if (has(AlienTraits.Trait.MOLT) && alien.getHealth() > alien.getMaxHealth() * 0.75F) {
            long due = data.getLong("AlienMoltAt");
            if (due == 0L) {
                data.putLong("AlienMoltAt", level.getGameTime() + 6000L);
            } else if (level.getGameTime() >= due) {
                alien.spawnAtLocation(Items.TURTLE_SCUTE);
                alien.setHealth(alien.getHealth() - 1.0F);
                data.putLong("AlienMoltAt", level.getGameTime() + 6000L);
                alien.voice(AlienVoice.Action.INTERACT);
            }
        }
        // --- food lure and environmental sensitivities ---
        if (!alien.hearing().blind() && has(AlienTraits.Trait.FOOD_MOTIVATED) && target == null && !alien.isVehicle()) {
            Player feeder = level.getNearestPlayer(alien, 12.0);
            if (feeder != null && (feeder.isHolding(Items.WHEAT) || feeder.isHolding(Items.WHEAT_SEEDS))) {
                alien.getNavigation().moveTo(feeder, 0.9);
            }
        }
        // Burns for 3 seconds on each once-a-second check in native daylight, then tries to find
        // shade.
        if (has(AlienTraits.Trait.SUN_SENSITIVE) && alien.nativeDay() && alien.sunExposed() && !alien.isInWaterOrRain()) {
            alien.igniteForSeconds(3.0F);
            seekShade(level);
        }
        if (has(AlienTraits.Trait.WATER_SENSITIVE) && alien.isInWaterOrRain()) {
            alien.hurt(alien.damageSources().drown(), 1.0F);
        }
        // Within 10 blocks of a target. blinkAt is set before blink, so a failed blink still waits
        // the full 100 ticks.
        if (has(AlienTraits.Trait.TELEPORTER) && target != null && tick >= blinkAt && alien.distanceToSqr(target) < 100) {
            blinkAt = tick + 100;
            blink();
        }
        // Mimicry cycles through six forms on the clock, offset by genome.
        if (has(AlienTraits.Trait.SHAPESHIFTER)) {
            // Each of the six forms lasts 240 ticks, so the full cycle is 1440 ticks, shifted by
            // seed mod 600. At game time 1000 with seed 250: (1000 + 250) / 240 is 5, so the form
            // is 5.
            int period = (int) Math.floorDiv(level.getGameTime() + Math.floorMod(alien.genomeSeed(), 600), 240);
            alien.setMimic(Math.floorMod(period, 6));
        }
        // Egg-layers lay on a deadline kept in persistent data; brooders lay less often.
        if (has(AlienTraits.Trait.EGG_LAYER)) {
            long due = data.getLong("AlienEggAt");
            if (due == 0L) {
                // The first lay falls 6000 plus seed mod 6000 ticks out. Later lays fall 6000
                // ticks out, or 12000 for brooders, plus a random 0..5999.
                data.putLong("AlienEggAt", level.getGameTime() + 6000L + Math.floorMod(alien.genomeSeed(), 6000));
            } else if (level.getGameTime() >= due) {
                alien.spawnAtLocation(AlienEggItem.egg(alien, has(AlienTraits.Trait.BROODER)));
                data.putLong("AlienEggAt", level.getGameTime() + (has(AlienTraits.Trait.BROODER) ? 12000 : 6000)
                    + alien.getRandom().nextInt(6000));
                alien.voice(AlienVoice.Action.INTERACT);
            }
        }
        // Needs the mobGriefing rule. Grazing turns the grass under the creature to dirt for 3
        // health; flag 3 updates neighbours and sends the change to clients.
        if (has(AlienTraits.Trait.GRAZER) && alien.getHealth() < alien.getMaxHealth()
            && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            BlockPos floor = at.below();
            if (level.getBlockState(floor).is(Blocks.GRASS_BLOCK)) {
                level.setBlock(floor, Blocks.DIRT.defaultBlockState(), 3);
                alien.heal(3.0F);
            }
        }
        // For the first 160 of every 1200 game ticks, offset by seed, the creature stops and heals
        // 0.5. That window holds eight once-a-second passes, about 4 health per cycle.
        if (has(AlienTraits.Trait.REGEN_SLEEP) && target == null && !alien.isVehicle()
            && Math.floorMod(level.getGameTime() + alien.genomeSeed(), 1200) < 160) {
            alien.getNavigation().stop();
            alien.heal(0.5F);
        }
        // --- predation and herding (feral only; bonded creatures never idle-hunt) ---
        if (alien.getTarget() == null && !alien.isVehicle() && !alien.hearing().blind() && !indiscriminate()) {
            if (has(AlienTraits.Trait.CANNIBAL) && !bonded()) {
                List<ProceduralAlienEntity> group = neighbours(16.0);
                if (!group.isEmpty()) {
                    // Targets whichever same-genome neighbour within 16 the entity query lists
                    // first.
                    alien.setTarget(group.getFirst());
                }
            } else if (has(AlienTraits.Trait.HERDING) && !bonded()) {
                // The leader is the neighbour with the smallest UUID. A creature follows only if
                // that UUID is smaller than its own and the leader is more than 6 blocks away, so
                // the lowest-UUID creature in a group holds still and the others drift toward it.
                ProceduralAlienEntity leader = neighbours(24.0).stream()
                    .min(Comparator.comparing(Entity::getUUID)).orElse(null);
                if (leader != null && leader.getUUID().compareTo(alien.getUUID()) < 0 && alien.distanceToSqr(leader) > 36) {
                    alien.getNavigation().moveTo(leader, 0.9);
                }
            }
            // Feral SHY creatures flee players within 8 blocks toward a point 12 blocks directly
            // away on the horizontal plane. Feral CURIOUS ones approach players within 12 blocks,
            // stopping at 3.
            Player p = level.getNearestPlayer(alien, has(AlienTraits.Trait.SHY) ? 8.0 : 12.0);
            if (p != null && !bonded()) {
                if (has(AlienTraits.Trait.SHY)) {
                    Vec3 away = alien.position().subtract(p.position()).normalize().scale(12.0);
                    alien.getNavigation().moveTo(alien.getX() + away.x, alien.getY(), alien.getZ() + away.z, 1.4);
                } else if (has(AlienTraits.Trait.CURIOUS) && alien.distanceToSqr(p) > 9) {
                    alien.getNavigation().moveTo(p, 0.65);
                }
            }
        }
        // 160 is a multiple of 20, so the creature calls every eight seconds while kin are within
        // 24 blocks.
        if (has(AlienTraits.Trait.CALLER) && Math.floorMod(tick + alien.getId(), 160) == 0 && !neighbours(24.0).isEmpty()) {
            alien.voice(AlienVoice.Action.INTERACT);
        }
    }

    /** Teleports to nearby clear ground; returns whether the creature moved. */
    boolean blink() {
        // Watch-locked creatures never blink.
        if (alien.watchLocked()) {
            return false;
        }
        // The cast assumes a server-side caller; both callers in this class run only on the
        // server.
        ServerLevel level = (ServerLevel) alien.level();
        HugeWorldRuntime.Habitat h = HugeEcology.near(level, alien.position());
        if (h != null) {
            // Inside a habitat, up to six tries for ground within 8 of the source position. A spot
            // must be more than 2 blocks away and collision-free, and portal particles mark the
            // departure point.
            for (int i = 0; i < 6; i++) {
                BlockPos ground = HugeSpecialSpawns.ground(level, h, h.source(alien.position()), 8);
                if (ground == null) {
                    continue;
                }
                Vector3d point = h.frame().bodyToScene(h.bodyPoint(ground));
                Vec3 to = new Vec3(point.x, point.y + 0.05, point.z);
                if (to.distanceToSqr(alien.position()) < 4 || !level.noCollision(alien, alien.getBoundingBox().move(to.subtract(alien.position())))) {
                    continue;
                }
                level.sendParticles(ParticleTypes.PORTAL, alien.getX(), alien.getY() + 0.5, alien.getZ(), 20, 0.5, 0.7, 0.5, 0.03);
                alien.teleportTo(to.x, to.y, to.z);
                alien.getNavigation().stop();
                alien.voice(AlienVoice.Action.JUMP);
                return true;
            }
            return false;
        }
        // Outside a habitat, six random spots are tried, offset up to 8 horizontally and 3 upward,
        // in loaded chunks only. Vanilla randomTeleport decides each spot and broadcasts the
        // teleport.
        for (int i = 0; i < 6; i++) {
            Vec3 at = alien.position().add(
                alien.getRandom().nextDouble() * 16 - 8, 3, alien.getRandom().nextDouble() * 16 - 8);
            if (alien.level().hasChunkAt(BlockPos.containing(at)) && alien.randomTeleport(at.x, at.y, at.z, true)) {
                alien.voice(AlienVoice.Action.JUMP);
                return true;
            }
        }
        return false;
    }

    /**
     * The order of checks sets the priority: the ability and harvest hooks come first, then a
     * client-side pass, then sitting, milking, taming, trading and riding.
     */
    public InteractionResult interact(Player p, InteractionHand hand) {
        // Inherited abilities, then botanical harvests, take the interaction first.
        InteractionResult inherited = InheritedAbilities.interact(alien, p, hand);
        if (inherited.consumesAction()) {
            return inherited;
        }
        inherited = BotanicalHybrid.harvest(alien, p, hand);
        if (inherited.consumesAction()) {
            return inherited;
        }
        ItemStack item = p.getItemInHand(hand);
        // The client passes after the two hooks, so all persistent-data edits happen on the
        // server.
        if (alien.level().isClientSide) {
            return InteractionResult.PASS;
        }
        CompoundTag data = alien.getPersistentData();
        // The keeper toggles sit with an empty hand or a shard.
        if (companion() && p.getUUID().equals(data.getUUID("AlienKeeper"))
                && (item.isEmpty() || item.is(Items.AMETHYST_SHARD))) {
            data.putBoolean("AlienStay", !data.getBoolean("AlienStay"));
            alien.setTarget(null);
            alien.getNavigation().stop();
            p.displayClientMessage(Component.literal(
                staying() ? "Sitting" : "Following you"), true);
            return InteractionResult.CONSUME;
        }
        // Milkable creatures fill a bucket, then need time to replenish.
        if (has(AlienTraits.Trait.MILKABLE) && item.is(Items.BUCKET)) {
            long now = alien.level().getGameTime();
            // A missing deadline reads as 0, so the first bucket always fills. Refills are
            // possible 1200 ticks later.
            if (now >= data.getLong("AlienMilkAt")) {
                p.setItemInHand(hand, ItemUtils.createFilledResult(item, p, new ItemStack(Items.MILK_BUCKET)));
                data.putLong("AlienMilkAt", now + 1200L);
                alien.voice(AlienVoice.Action.INTERACT);
            } else {
                p.displayClientMessage(Component.literal("This creature is replenishing its milk."), true);
            }
            return InteractionResult.CONSUME;
        }
        // Each shard adds one trust (none is used up in creative), and the third completes the
        // bond and clears any target. A non-keeper using a shard on a bonded creature gets CONSUME
        // and nothing happens.
        if (has(AlienTraits.Trait.TAMEABLE) && item.is(Items.AMETHYST_SHARD)) {
            if (bonded()) {
                // Reached by the keeper of a bonded creature that is not a companion, such as one
                // without LOYAL_COMPANION, when sneaking.
                if (p.isShiftKeyDown() && p.getUUID().equals(data.getUUID("AlienKeeper"))) {
                    data.putBoolean("AlienStay", !data.getBoolean("AlienStay"));
                    p.displayClientMessage(Component.literal(
                        data.getBoolean("AlienStay") ? "Staying here" : "Following you"), true);
                }
                return InteractionResult.CONSUME;
            }
            if (!p.getAbilities().instabuild) {
                item.shrink(1);
            }
            int trust = data.getInt("AlienTrust") + 1;
            data.putInt("AlienTrust", trust);
            if (trust >= 3) {
                data.putUUID("AlienKeeper", p.getUUID());
                alien.setTarget(null);
                // Different entity events are sent to clients for a completed bond and for an
                // unfinished attempt.
                alien.level().broadcastEntityEvent(alien, (byte) 7);
            } else {
                alien.level().broadcastEntityEvent(alien, (byte) 6);
            }
            return InteractionResult.CONSUME;
        }
        if (has(AlienTraits.Trait.TRADER) && item.is(Items.EMERALD)) {
            // Stock resets every 2400 game ticks: game time 5000 falls in epoch 2. Each epoch
            // allows 8 trades.
            long epoch = alien.level().getGameTime() / 2400L;
            if (data.getLong("AlienTradeEpoch") != epoch) {
                data.putLong("AlienTradeEpoch", epoch);
                data.putInt("AlienStock", 0);
            }
            if (data.getInt("AlienStock") >= 8) {
                p.displayClientMessage(Component.literal("This creature is gathering more trade goods."), true);
                return InteractionResult.CONSUME;
            }
            // Each emerald buys two of one good chosen by seed mod 5: seed 13 gives index 3, ender
            // pearls.
            Item[] goods = {Items.AMETHYST_SHARD, Items.COPPER_INGOT, Items.QUARTZ, Items.ENDER_PEARL, Items.PRISMARINE_SHARD};
            if (!p.getAbilities().instabuild) {
                item.shrink(1);
            }
            // Puts the goods into the inventory; vanilla drops whatever does not fit.
            p.getInventory().placeItemBackInInventory(
                new ItemStack(goods[Math.floorMod(alien.genomeSeed(), goods.length)], 2));
            data.putInt("AlienStock", data.getInt("AlienStock") + 1);
            return InteractionResult.CONSUME;
        }
        // Needs an empty hand, no sneaking, no current rider and a scale of at least 0.5. A bonded
        // creature can be ridden only by its keeper.
        if (has(AlienTraits.Trait.RIDEABLE) && item.isEmpty() && !p.isShiftKeyDown() && !alien.isVehicle()
            && alien.getScale() >= 0.5 && (!bonded() || p.getUUID().equals(data.getUUID("AlienKeeper")))) {
            alien.getNavigation().stop();
            alien.setTarget(null);
            data.putBoolean("AlienStay", false); // mounting cancels sit: riding wins over stay
            // Forced riding, returning FAIL if the mount is refused.
            return p.startRiding(alien, true) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Called per melee hit; every matching trait applies, so the effects stack.
     */
    public void hit(LivingEntity target) {
        if (has(AlienTraits.Trait.SHOVING_BITE)) {
            // Knockback uses the direction from the target to the attacker, pushing the target
            // away.
            target.knockback(0.6, alien.getX() - target.getX(), alien.getZ() - target.getZ());
        }
        if (has(AlienTraits.Trait.WEBBER)) {
            effect(target, MobEffects.MOVEMENT_SLOWDOWN, 80);
        }
        if (has(AlienTraits.Trait.WITHERING)) {
            effect(target, MobEffects.WITHER, 80);
        }
        if (has(AlienTraits.Trait.BLINDING)) {
            effect(target, MobEffects.BLINDNESS, 60);
        }
        if (has(AlienTraits.Trait.LEVITATING)) {
            effect(target, MobEffects.LEVITATION, 40);
        }
        if (has(AlienTraits.Trait.HUNGER)) {
            effect(target, MobEffects.HUNGER, 200);
        }
        if (has(AlienTraits.Trait.INCENDIARY)) {
            target.igniteForSeconds(4.0F);
        }
        if (has(AlienTraits.Trait.FROST_BITE)) {
            target.setTicksFrozen(200);
            effect(target, MobEffects.WEAKNESS, 100);
        }
        // LIFE_STEAL heals on every hit; CANNIBAL heals only on hits against its own genome.
        if (has(AlienTraits.Trait.LIFE_STEAL) || (has(AlienTraits.Trait.CANNIBAL)
            && target instanceof ProceduralAlienEntity other && other.genomeSeed() == alien.genomeSeed())) {
            alien.heal(1.0F);
        }
    }

    /**
     * Builds a fresh instance at amplifier 0 each call, which the entity's addEffect handling
     * merges with any existing effect.
     */
    private static void effect(LivingEntity e, Holder<MobEffect> effect, int ticks) {
        e.addEffect(new MobEffectInstance(effect, ticks));
    }


    /**
     * Reacts to incoming damage on the server. Defensive cooldowns are game-time deadlines kept in
     * persistent data, and a missing key reads 0, so each defence is ready the first time.
     */
    public void hurt(DamageSource source) {
        if (alien.level().isClientSide) {
            return;
        }
        if (has(AlienTraits.Trait.LUMINOUS_DEFENCE)) {
            effect(alien, MobEffects.GLOWING, 60);
        }
        CompoundTag memory = alien.getPersistentData();
        long now = alien.level().getGameTime();
        // Grants 60 ticks of invisibility at most once per 200 game ticks.
        if (has(AlienTraits.Trait.STARTLE_CAMOUFLAGE) && now >= memory.getLong("AlienCamouflageAt")) {
            effect(alien, MobEffects.INVISIBILITY, 60);
            memory.putLong("AlienCamouflageAt", now + 200L);
        }
        // Spore defence slows the crowd around an attacked feral creature, sparing its own kin.
        if (has(AlienTraits.Trait.SPORE_DEFENCE) && !bonded() && now >= memory.getLong("AlienSporesAt")) {
            // The cooldown is written before the effect, so any failure part-way still waits the
            // full 200 ticks.
            memory.putLong("AlienSporesAt", now + 200L);
            ((ServerLevel) alien.level()).sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
                alien.getX(), alien.getY() + 0.5, alien.getZ(), 24, 2.0, 1.0, 2.0, 0.02);
            // Slows at most 8 living entities within 3 blocks, skipping creative and spectator
            // players.
            int affected = 0;
            for (LivingEntity other : alien.level().getEntitiesOfClass(LivingEntity.class,
                    alien.getBoundingBox().inflate(3.0),
                    e -> e != alien && !(e instanceof ProceduralAlienEntity same
                        && same.genomeSeed() == alien.genomeSeed()))) {
                if (other instanceof Player player && (player.isCreative() || player.isSpectator())) {
                    continue;
                }
                effect(other, MobEffects.MOVEMENT_SLOWDOWN, 60);
                if (++affected == 8) {
                    break;
                }
            }
        }
        if (source.getEntity() instanceof LivingEntity attacker && attacker != alien) {
            // Every living attacker is reported to hearing, whether or not the creature fights
            // back.
            alien.hearing().hear(attacker.position(), attacker);
            // Marks the attacker glowing for 100 ticks, at most once per 80 game ticks.
            if (has(AlienTraits.Trait.ALARM_MARK) && now >= memory.getLong("AlienAlarmAt")) {
                effect(attacker, MobEffects.GLOWING, 100);
                memory.putLong("AlienAlarmAt", now + 80L);
                alien.voice(AlienVoice.Action.ATTACK);
            }
            // Hops away from the attacker at 0.35 horizontal speed with a 0.42 vertical kick;
            // hasImpulse makes the velocity take effect. Cooldown is 100 game ticks.
            if (has(AlienTraits.Trait.SPRING_HIDE) && alien.onGround() && !alien.isVehicle()
                    && now >= memory.getLong("AlienSpringAt")) {
                memory.putLong("AlienSpringAt", now + 100L);
                Vec3 away = alien.position().subtract(attacker.position()).normalize().scale(0.35);
                alien.setDeltaMovement(away.x, 0.42, away.z);
                alien.hasImpulse = true;
            }
            // Retaliation needs all four: the attacker is not kin-protected; the creature is
            // aggressive enough (self-defence, indiscriminate or not docile); the attacker is not
            // a creative or spectator player; and the keeper is struck back only by self-defending
            // or indiscriminate creatures.
            if (!alien.ecology().kinProtected(attacker)
                    && (has(AlienTraits.Trait.SELF_DEFENCE) || indiscriminate() || !alien.docile())
                    && (!(attacker instanceof Player p) || (!p.isCreative() && !p.isSpectator()))
                    && (has(AlienTraits.Trait.SELF_DEFENCE) || indiscriminate() || !bonded()
                        || !attacker.getUUID().equals(alien.getPersistentData().getUUID("AlienKeeper")))) {
                alien.setTarget(attacker);
            }
            // Skipping thorns-type damage keeps two thorned creatures from answering each other
            // forever.
            if (has(AlienTraits.Trait.THORNS) && alien.tickCount >= thornAt && !source.is(DamageTypes.THORNS)) {
                thornAt = alien.tickCount + 20;
                // Deals 2 thorns damage to the attacker.
                attacker.hurt(alien.damageSources().thorns(alien), 2.0F);
            }
            // Uses the shared blinkAt deadline, set 80 ahead.
            if (has(AlienTraits.Trait.COUNTER_BLINK) && !alien.isVehicle() && alien.tickCount >= blinkAt) {
                blinkAt = alien.tickCount + 80;
                blink();
            }
            // Deals 2 to the attacker, then 1 each to up to two other mobs within 4 blocks that
            // target this creature. All of it is thorns damage, so ELECTRIC and THORNS on the
            // receiving side skip it.
            if (has(AlienTraits.Trait.ELECTRIC) && alien.tickCount >= shockAt && !source.is(DamageTypes.THORNS)) {
                shockAt = alien.tickCount + 40;
                attacker.hurt(alien.damageSources().thorns(alien), 2.0F);
                int chains = 0;
                for (Mob other : alien.level().getEntitiesOfClass(Mob.class, alien.getBoundingBox().inflate(4.0),
                    m -> m != alien && m != attacker && m.getTarget() == alien)) {
                    other.hurt(alien.damageSources().thorns(alien), 1.0F);
                    if (++chains == 2) {
                        break;
                    }
                }
                alien.voice(AlienVoice.Action.ATTACK);
            }
            // Turns every feral same-genome neighbour within 16 blocks on the attacker; bonded kin
            // keep their current targets.
            if (has(AlienTraits.Trait.PACK_GUARD)) {
                for (ProceduralAlienEntity ally : neighbours(16.0)) {
                    if (!ally.behaviour().bonded()) {
                        ally.setTarget(attacker);
                    }
                }
            }
        }
    }

    /**
     * Only a feral splitter on the server splits.
     */
    public void died() {
        // Recursion guard: the half-health child of a splitter must not itself split forever.
        if (!alien.level().isClientSide && has(AlienTraits.Trait.SPLITTER) && !bonded()
                && !alien.getPersistentData().getBoolean("AlienFissionChild")) {
            // Creates two children with the parent's DNA, as babies with a copy of its ecology
            // data, at half their max health, placed half a block to each side along x.
            for (int i = 0; i < 2; i++) {
                ProceduralAlienEntity child = ModEntities.PROCEDURAL_ALIEN.get().create(alien.level());
                if (child != null) {
                    child.applyDna(alien.extractDna());
                    child.hatchBaby();
                    child.getPersistentData().put("Ecology", alien.getPersistentData().getCompound("Ecology").copy());
                    child.getPersistentData().putBoolean("AlienFissionChild", true);
                    child.setHealth(child.getMaxHealth() * 0.5F);
                    child.moveTo(alien.getX() + i - 0.5, alien.getY(), alien.getZ(), alien.getYRot(), 0.0F);
                    alien.level().addFreshEntity(child);
                }
            }
        }
    }
}
