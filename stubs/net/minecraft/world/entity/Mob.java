// Plain stand-in for Minecraft's net.minecraft.world.entity.Mob: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    private final Brain<Mob> brain = new Brain<>();
    private boolean noAi, persistenceRequired, canPickUpLoot;
    private LivingEntity target;
    private Entity leashHolder;

    /**
     * The game creates navigation through an overridable createNavigation and registers goals only
     * on the server. Here navigation is always a plain PathNavigation, and registerGoals runs on
     * both sides.
     */
    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); navigation = new PathNavigation(this); registerGoals(); }

    public static AttributeSupplier.Builder createMobAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0); }
    protected void registerGoals() {}
    /** The sound a mob makes now and then; none unless a kind of mob has one. */
    protected SoundEvent getAmbientSound() { return null; }
    /** A mob burns in the sun in daylight, out of water and rain, under open sky. */
    protected boolean isSunBurnTick() { return level().isDay() && !level().isClientSide() && !isInWaterRainOrBubble() && level().canSeeSky(blockPosition().above()); }
    protected void customServerAiStep() {}
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    protected int getBaseExperienceReward() { return 0; }
    private net.minecraft.core.BlockPos restrictCenter = net.minecraft.core.BlockPos.ZERO;
    private float restrictRadius = -1.0F;

    public void restrictTo(net.minecraft.core.BlockPos center, int radius) { restrictCenter = center; restrictRadius = radius; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) { return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS; }
    public PathNavigation getNavigation() { return navigation; }
    public Brain<?> getBrain() { return brain; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public boolean removeWhenFarAway(double distance) { return true; }
    protected boolean shouldDespawnInPeaceful() { return false; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    /**
     * This only calls hurt; the game's version also applies knockback and enchantment effects to
     * the target.
     */
    public boolean doHurtTarget(Entity target) { return target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE)); }
    public boolean canBeLeashed() { return !isLeashed(); }
    public boolean isLeashed() { return leashHolder != null; }
    public Entity getLeashHolder() { return leashHolder; }
    public void setLeashedTo(Entity holder, boolean broadcast) { leashHolder = holder; }
    public void dropLeash(boolean broadcast, boolean dropItem) { leashHolder = null; }
    @Override public void aiStep() {
        super.aiStep();
        if (noAi || level().isClientSide()) return;
        // The game ticks these from serverAiStep, along with sensing and the move, look and jump
        // controls, none of which this stub runs.
        targetSelector.tick(); goalSelector.tick(); navigation.tick(); customServerAiStep();
        travel(getDeltaMovement());
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("NoAI", noAi); tag.putBoolean("PersistenceRequired", persistenceRequired); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); noAi = tag.getBoolean("NoAI"); persistenceRequired = tag.getBoolean("PersistenceRequired"); }
}
