// Plain stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps health, absorption, effects, equipment and item use for living entities, with simpler
 * damage, motion and saving than the game, as noted below.
 */
public abstract class LivingEntity extends Entity implements dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension {
    // What Sable's mixins add to every living entity: the velocity it inherited from a sub-level.
    private final org.joml.Vector3d sableInheritedVelocity = new org.joml.Vector3d();
    @Override public org.joml.Vector3d sable$getInheritedVelocity() { return sableInheritedVelocity; }
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health, absorption, speed;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining, lastHurtByMobTimestamp, lastHurtMobTimestamp;
    /** Synced flags: bit 1 using an item, bit 2 with the off hand. */
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS =
            net.minecraft.network.syncher.SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0); }
    /** Ticks left of the hurt flash: 10 after damage, counting down each tick. */
    public int hurtTime;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private BlockPos sleepingPos;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private int deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); health = getMaxHealth(); }

    /** The attributes every living entity has, at their defaults. */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createLivingAttributes() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
    }
    /** The entity's instance of the attribute, or null when its type's defaults lack it. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> net.minecraft.world.entity.ai.attributes.DefaultAttributes.has(getType(), a) ? new AttributeInstance(a, net.minecraft.world.entity.ai.attributes.DefaultAttributes.value(getType(), a)) : null);
    }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return getAttribute(attribute).getBaseValue(); }
    @Override public boolean isPickable() { return !isRemoved(); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        hasImpulse = true;
        // The game swaps a near-zero x and z for a random direction; this keeps them as given.
        Vec3 d = getDeltaMovement(), push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(d.x / 2.0 - push.x, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y, d.z / 2.0 - push.z);
    }
    /**
     * The game looks for a safe landing spot and may fail; this always moves and returns true.
     */
    public boolean randomTeleport(double x, double y, double z, boolean particles) { teleportTo(x, y, z); return true; }
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // The game subtracts the safe-fall-distance attribute and skips fall-immune types. Here a
        // fixed 3 is taken off, so 7 blocks at multiplier 1 gives 4.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0.0F, amount); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public boolean isBaby() { return false; }
    public boolean isInvertedHealAndHarm() { return false; }
    /**
     * The game also applies armor, resistance and the invulnerability ticks after a hit. Here only
     * absorption soaks damage first, so 6 damage against 4 absorption takes 2 health.
     */
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying() || level().isClientSide()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) { lastHurtByMob = attacker; lastHurtByMobTimestamp = tickCount; attacker.lastHurtMob = this; attacker.lastHurtMobTimestamp = attacker.tickCount; }
        float left = amount - absorption; absorption = Math.max(0.0F, absorption - amount);
        if (left > 0.0F) setHealth(getHealth() - left);
        playHurtSound(source);
        hurtTime = 10;
        if (isDeadOrDying()) die(source);
        return true;
    }
    public void die(DamageSource source) { if (level() instanceof ServerLevel server) dropCustomDeathLoot(server, source, true); }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    protected void playHurtSound(DamageSource source) {}
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    protected int decreaseAirSupply(int currentSupply) { return currentSupply - 1; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public boolean addEffect(MobEffectInstance effect) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = effects.get(effect.getEffect());
        // The game returns false when nothing changes and keeps a weaker but longer effect hidden
        // underneath. This always returns true and drops such an effect.
        if (old == null || effect.getAmplifier() > old.getAmplifier() || effect.getAmplifier() == old.getAmplifier() && effect.getDuration() > old.getDuration()) effects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }
    public boolean removeAllEffects() { boolean any = !effects.isEmpty(); effects.clear(); return any; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(getSlotForHand(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(getSlotForHand(hand), stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    /**
     * The game also sets the synced use and off-hand flags; this leaves them at 0.
     */
    public void startUsingItem(InteractionHand hand) { ItemStack stack = getItemInHand(hand); if (stack.isEmpty() || isUsingItem()) return; useItem = stack; usedHand = hand; useItemRemaining = stack.getUseDuration(this); }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public void swing(InteractionHand hand, boolean updateSelf) {}
    public void swing(InteractionHand hand) { swing(hand, false); }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    /**
     * The game measures the position change since the last tick; this uses velocity.
     */
    public void calculateEntityAnimation(boolean flying) { Vec3 d = getDeltaMovement(); walkAnimation.update((float) Math.min(Math.sqrt(d.x * d.x + (flying ? d.y * d.y : 0) + d.z * d.z) * 4.0, 1.0), 0.4F); }
    @Override protected double getDefaultGravity() { return 0.08; }
    @Override public void stopRiding() { super.stopRiding(); }
    /**
     * The game scales horizontal drag by the friction of the block underfoot and handles fluids.
     * This always uses 0.91 and 0.98.
     */
    public void travel(Vec3 input) { double gravity = getGravity(); if (gravity != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -gravity, 0.0)); move(MoverType.SELF, getDeltaMovement()); Vec3 d = getDeltaMovement(); setDeltaMovement(d.x * 0.91, d.y * 0.98, d.z * 0.91); }
    /** The living step: motion too small to matter stops, and a held use counts down. */
    public void aiStep() {
        Vec3 d = getDeltaMovement();
        setDeltaMovement(Math.abs(d.x) < 0.003D ? 0.0 : d.x, Math.abs(d.y) < 0.003D ? 0.0 : d.y, Math.abs(d.z) < 0.003D ? 0.0 : d.z);
        if (useItemRemaining > 0 && --useItemRemaining == 0) stopUsingItem();
    }
    /** The body turns a share of the way to where the entity faces; the body's turn is drawn, so the stand-in does not tick it. */
    protected float tickHeadTurn(float yRot, float animStep) { yBodyRot += Mth.wrapDegrees(yRot - yBodyRot) * 0.3F; return animStep; }
    @Override public void baseTick() {
        super.baseTick();
        if (!level().isClientSide()) effects.values().removeIf(e -> !e.tick(this, () -> {}));
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && !(this instanceof Player) && ++deathTime >= 20 && !level().isClientSide()) remove(RemovalReason.KILLED);
    }
    @Override public void tick() { super.tick(); aiStep(); }
    /**
     * The game takes jump power from the jump strength attribute, the block and effects; this is
     * fixed.
     */
    public void jumpFromGround() { Vec3 d = getDeltaMovement(); setDeltaMovement(d.x, 0.42, d.z); hasImpulse = true; }
    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void setSleepingPos(BlockPos pos) { sleepingPos = pos; }
    public void stopSleeping() { sleepingPos = null; }
    /**
     * The game also needs no blocks in the way; this checks only level and distance.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level() && other.distanceToSqr(this) < 128.0 * 128.0; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }
    /**
     * The game gives sleeping entities a small fixed size; this ignores the pose.
     */
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }
    protected Vec3 getRiddenInput(Player player, Vec3 input) { return input; }
    protected void tickRidden(Player player, Vec3 input) {}
    protected float getRiddenSpeed(Player player) { return getSpeed(); }

    /**
     * The game also saves effects, attributes, hurt and death time and the sleeping spot; here
     * these reset on reload.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); tag.putFloat("AbsorptionAmount", absorption); }
    /**
     * The game clamps loaded health through setHealth; this stores it unclamped.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); absorption = tag.getFloat("AbsorptionAmount"); }
}
