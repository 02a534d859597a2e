// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.SolidThrusterFuelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A thruster that burns fuel items one after another. */
public class SolidFuelThrusterBlockEntity extends AbstractThrusterBlockEntity {
    public static final double BASE_THRUST = 800.0;
    private ItemStack fuel = ItemStack.EMPTY;
    private int burnTime;

    public SolidFuelThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public ItemStack getFuelStack() { return fuel; }
    public void setFuelStack(ItemStack stack) { fuel = stack.copy(); setChanged(); }
    /** Ticks left: the current item's rest plus the whole burn of the items still held. */
    public int getDisplayBurnTimeRemaining() {
        Integer per = SolidThrusterFuelManager.getProperties(fuel);
        return burnTime + (per == null ? 0 : per * fuel.getCount());
    }
    @Override protected double getRawThrustCap() { return BASE_THRUST; }
    @Override protected boolean isWorking() { return burnTime > 0 || SolidThrusterFuelManager.getProperties(fuel) != null; }
    @Override public void tick() {
        super.tick();
        if (getCurrentThrust() > 0) tickFuel();
    }
    /** One tick of burning while the thruster pushes: a new item starts when the last one is spent. */
    private void tickFuel() {
        if (burnTime <= 0) tryStartBurning();
        if (burnTime > 0 && getEffectiveThrustPercentage() > 0f) burnTime--;
    }
    /** Takes one fuel item into the burn, if one is held. */
    private void tryStartBurning() {
        Integer per = SolidThrusterFuelManager.getProperties(fuel);
        if (per == null) return;
        burnTime = per; fuel.shrink(1);
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("BurnTime", burnTime);
        if (!fuel.isEmpty()) tag.put("Fuel", fuel.save(registries));
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        burnTime = tag.getInt("BurnTime");
        fuel = ItemStack.parseOptional(registries, tag.getCompound("Fuel"));
    }
}
