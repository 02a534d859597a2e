// Plain stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) { this(EntityType.ITEM, level); setPos(x, y, z); getEntityData().set(DATA_ITEM, item); }
    /** The stack is synced data, as the host sends it to clients. */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_ITEM, ItemStack.EMPTY); }
    @Override protected double getDefaultGravity() { return 0.04; }
    public ItemStack getItem() { return getEntityData().get(DATA_ITEM); }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setExtendedLifetime() { age = -LIFETIME; }
    public void setUnlimitedLifetime() { age = Short.MIN_VALUE; }
    @Override public void tick() {
        super.tick();
        applyGravity();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        float friction = 0.98F;
        // Unlike Minecraft, which uses the friction of the block beneath, this stub always takes
        // 0.6, so ice and slime behave like any block.
        if (onGround()) friction = 0.6F * 0.98F;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (age != Short.MIN_VALUE) age++;
        if (!level().isClientSide() && age >= LIFETIME) discard();
    }
    /**
     * Only Age and PickupDelay are saved here; Minecraft also writes the item and its health.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Age", (short) age); tag.putShort("PickupDelay", (short) pickupDelay); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getShort("Age"); pickupDelay = tag.getShort("PickupDelay"); }
}
