// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: only what this project calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (in millibuckets) of one fluid. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) { this.fluid = fluid; this.amount = amount; }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public boolean is(Fluid fluid) { return getFluid() == fluid; }

    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0; }

    /** Writes id and amount; an empty stack writes nothing. */
    public CompoundTag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        // Only id and amount are written; NeoForge also writes the stack's data components.
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        tag.putInt("amount", amount);
        return tag;
    }

    /** Reads what saveOptional wrote; a missing or unknown fluid gives EMPTY. */
    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (!tag.contains("id")) return EMPTY;
        Fluid fluid = BuiltInRegistries.FLUID.get(ResourceLocation.parse(tag.getString("id")));
        return fluid == null || fluid == Fluids.EMPTY ? EMPTY : new FluidStack(fluid, tag.getInt("amount"));
    }
}
