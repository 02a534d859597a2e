// Plain stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what this project calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private net.minecraft.world.entity.HumanoidArm mainArm = net.minecraft.world.entity.HumanoidArm.RIGHT;

    public void setMainArm(net.minecraft.world.entity.HumanoidArm arm) { mainArm = arm; }
    @Override public net.minecraft.world.entity.HumanoidArm getMainArm() { return mainArm; }
    public boolean isScoping() { return isUsingItem() && getUseItem().is(net.minecraft.world.item.Items.SPYGLASS); }
    /** Abilities are sent to the other side in the host; nothing is connected here. */
    public void onUpdateAbilities() {}
    /**
     * Both flags are ignored here; Minecraft uses them to set the sleep counter and update the
     * level's sleeping players.
     */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) { stopSleeping(); }
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        inventoryMenu = new InventoryMenu(inventory);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    /**
     * Only the inventory and selected slot are saved here; Minecraft also writes food, abilities,
     * experience and the ender chest.
     */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.addAdditionalSaveData(tag); tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag())); tag.putInt("SelectedItemSlot", inventory.selected); }
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.readAdditionalSaveData(tag); inventory.load(tag.getList("Inventory", 10)); inventory.selected = tag.getInt("SelectedItemSlot"); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();
    @Override public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) { return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL); }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }
    /**
     * Fixed at 3.0 here, even in creative; Minecraft reads an attribute that creative mode raises.
     */
    public double entityInteractionRange() { return 3.0; }
    /**
     * Measured to the block's centre here; Minecraft measures to the nearest point of the block's
     * box, so reach is shorter in this stub.
     */
    public boolean canInteractWithBlock(BlockPos pos, double extra) { double r = blockInteractionRange() + extra; return getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) < r * r; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public void displayClientMessage(Component message, boolean actionBar) {}
    /**
     * The stack is ignored here; Minecraft also lets adventure-mode players use items that allow
     * the target block.
     */
    public boolean mayUseItemAt(BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) { return abilities.mayBuild; }
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    /** The food cost of a move, at the game's rates: 0.01 a metre swimming (3D) or in water (flat), 0.1 a metre sprinting on the ground. */
    public void checkMovementStatistics(double dx, double dy, double dz) {
        if (isPassenger()) return;
        double metres = isSwimming() ? Math.sqrt(dx * dx + dy * dy + dz * dz) : Math.sqrt(dx * dx + dz * dz);
        int cm = Math.round((float) metres * 100.0F);
        if (isSwimming() || isInWater()) causeFoodExhaustion(0.01F * cm * 0.01F);
        else if (!onClimbable() && onGround() && isSprinting()) causeFoodExhaustion(0.1F * cm * 0.01F);
    }
    public void causeFoodExhaustion(float exhaustion) { if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(exhaustion); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    public ItemEntity drop(ItemStack stack, boolean randomly) { return drop(stack, randomly, false); }
    /**
     * Both flags are ignored here; Minecraft scatters the item when asked, can record the thrower,
     * and adds random spread.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        level().addFreshEntity(item);
        return item;
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            default -> ItemStack.EMPTY;
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
            default -> {}
        }
    }
    @Override public void tick() { EventHooks.firePlayerTickPre(this); super.tick(); cooldowns.tick(); EventHooks.firePlayerTickPost(this); }

    public enum BedSleepingProblem { NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE }
    @Override public void travel(Vec3 input) { super.travel(input); }
    /** Whether the player's box in that pose is free of blocks. */
    protected boolean canPlayerFitWithinBlocksAndEntitiesWhen(Pose pose) { return level().noCollision(this, getDimensions(pose).makeBoundingBox(position()).deflate(1.0E-7)); }
    /** Whether a box lies within the player's entity reach, widened by the distance given. */
    public boolean canInteractWithEntity(AABB box, double distance) { double reach = entityInteractionRange() + distance; return box.distanceToSqr(getEyePosition()) < reach * reach; }
}
