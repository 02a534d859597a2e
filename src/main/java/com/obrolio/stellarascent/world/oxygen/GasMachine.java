/*
 * A Create kinetic block entity that holds air in a 64000-unit tank and charges jetpacks, helmets
 * and backtanks in nine slots. Creative variants keep the tank full and drain without using it up.
 * Oxygenator variants call CabinAir.supply or CabinAir.collect depending on the sign of their
 * rotation, and share room, survey and savedPressure with CabinAir. The menu receives the tank
 * amount split into two 16-bit values.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.armor.BacktankItem;
import com.simibubi.create.content.equipment.armor.BacktankUtil;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public final class GasMachine extends KineticBlockEntity implements MenuProvider {
    public static final int CAPACITY = 64000;
    /**
     * Accepts only the air fluid.
     */
    public final FluidTank air = new FluidTank(CAPACITY, s -> s.getFluid().isSame(OxygenContent.AIR.get())) {
        @Override
        protected void onContentsChanged() { setChanged(); }

        @Override
        public FluidStack drain(int amount, FluidAction action) {
            // Creative drains return the requested amount, capped at capacity, without touching
            // the tank, whatever the action.
            return creative() ? new FluidStack(OxygenContent.AIR.get(), Math.min(amount, CAPACITY))
                    : super.drain(amount, action);
        }

        @Override
        public FluidStack drain(FluidStack s, FluidAction action) {
            // Rejects other fluids and otherwise uses the amount-based drain, so creative handling
            // applies here too.
            return isFluidValid(s) ? drain(s.getAmount(), action) : FluidStack.EMPTY;
        }
    };
    final SimpleContainer charging = new SimpleContainer(9) {
        @Override
        public boolean stillValid(Player p) {
            // The menu stays open only while the block exists, the player is in its level and the
            // player is within reach.
            return !GasMachine.this.isRemoved() && p.level() == GasMachine.this.level
                    && GasMachine.this.withinReach(p);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            GasMachine.this.setChanged();
        }
    };
    CabinAir.Room room, survey;
    /**
     * Pressure kept across save and load while no room is attached.
     */
    double savedPressure;
    /**
     * Last amount sent to clients. Starting at -1 forces the first sync.
     */
    private int displayedAir = -1;

    public GasMachine(BlockPos pos, BlockState state) {
        this(OxygenContent.MACHINE.get(), pos, state);
    }

    public GasMachine(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType<? extends KineticBlockEntity>) type, pos, state);
    }

    private boolean withinReach(Player p) {
        Vec3 at = Vec3.atCenterOf(this.worldPosition);
        SubLevel body = Sable.HELPER.getContaining(this);
        if (body != null) at = body.logicalPose().transformPosition(at);
        // Distance is measured to the block centre in world space, and 64 is eight blocks squared.
        return p.distanceToSqr(at) < 64;
    }

    public boolean creative() {
        return getBlockState().getBlock() instanceof OxygenContent.GasBlock b && b.creative;
    }

    public boolean oxygenator() {
        return getBlockState().getBlock() instanceof OxygenContent.GasBlock b && b.oxygenator;
    }

    public float clockwiseSpeed() {
        // Rotation speed with its sign flipped for facings along the negative axis direction.
        return getSpeed() * getBlockState().getValue(OxygenContent.GasBlock.FACING)
                .getAxisDirection().getStep();
    }

    public boolean collecting() {
        return oxygenator() && clockwiseSpeed() > 0;
    }

    public boolean dispersing() {
        return oxygenator() && clockwiseSpeed() < 0;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> list) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        if (creative() && air.getFluidAmount() != CAPACITY)
            air.setFluid(new FluidStack(OxygenContent.AIR.get(), CAPACITY));

        // Runs every tick while dispersing, while attached to a room, or while holding saved
        // pressure.
        if (oxygenator() && (dispersing() || room != null || savedPressure > 0)) CabinAir.supply(this);
        if (level.getGameTime() % 20 != 0) return;
        // Once a second, collects at four times the speed, with at least 1. Speed 16 gives 64, and
        // speed 0.1 truncates to 0 and becomes 1.
        if (oxygenator() && collecting()) CabinAir.collect(this, Math.max(1, (int)(clockwiseSpeed() * 4)));
        // Syncs to clients only when the amount changed.
        if (displayedAir != air.getFluidAmount()) {
            displayedAir = air.getFluidAmount();
            sendData();
        }
        for (int i = 0; i < charging.getContainerSize(); i++) {
            ItemStack stack = charging.getItem(i);
            int capacity = stack.getItem() instanceof SpaceJetpack ? 6000
                    : stack.getItem() instanceof SpaceHelmet ? 1200
                    : stack.getItem() instanceof BacktankItem ? BacktankUtil.maxAir(stack) : 0;
            if (capacity == 0) continue;
            int old = stack.getItem() instanceof SpaceJetpack ? SpaceJetpack.air(stack)
                    : stack.getItem() instanceof SpaceHelmet ? SpaceHelmet.air(stack)
                    : stack.getOrDefault(AllDataComponents.BACKTANK_AIR, 0);
            // Each item gets up to 100 per second, limited by its free space. A helmet at 1150 of
            // 1200 takes 50.
            int amount = Math.min(100, Math.max(0, capacity - old));
            int filled = air.drain(amount, IFluidHandler.FluidAction.EXECUTE).getAmount();
            // The drain can return less than asked, and an empty tank skips the slot.
            if (filled <= 0) continue;
            if (stack.getItem() instanceof SpaceJetpack) SpaceJetpack.air(stack, old + filled);
            else if (stack.getItem() instanceof SpaceHelmet) SpaceHelmet.air(stack, old + filled);
            else stack.set(AllDataComponents.BACKTANK_AIR, old + filled);
            charging.setChanged();
        }
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player p) {
        return new GasMenu(id, inventory, charging, new ContainerData() {
            @Override
            public int get(int index) {
                int amount = creative() ? CAPACITY : air.getFluidAmount();
                // Index 0 carries the low 16 bits and index 1 the high bits. For example, 70000
                // would send 4464 and 1.
                return index == 0 ? amount & 0xFFFF : amount >>> 16;
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
        super.write(tag, registries, packet);
        // Stores pressure only while no room is attached, and 0 otherwise.
        tag.putDouble("CabinPressure", room == null ? savedPressure : 0);
        tag.put("Air", air.writeToNBT(registries, new CompoundTag()));
        tag.put("Charging", charging.createTag(registries));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean packet) {
        super.read(tag, registries, packet);
        // Negative saved values are clamped to 0.
        savedPressure = Math.max(0, tag.getDouble("CabinPressure"));
        air.readFromNBT(registries, tag.getCompound("Air"));
        charging.fromTag(tag.getList("Charging", Tag.TAG_COMPOUND), registries);
    }

    @Override
    public void remove() {
        // CabinAir is notified before the block entity is torn down.
        CabinAir.remove(this);
        super.remove();
    }
}
