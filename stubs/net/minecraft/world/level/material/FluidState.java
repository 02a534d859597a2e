// Plain stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) { this.type = type; this.amount = amount; }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public float getOwnHeight() { return amount / 9.0F; }
    /** The surface height within the block: full when the same fluid stands above. */
    public float getHeight(BlockGetter level, BlockPos pos) { return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight(); }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type.isSource(this); }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag); }
    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }
    /**
     * Uses only its own height, unlike Minecraft, which gives a full-height shape when the same
     * fluid stands above.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return isEmpty() ? Shapes.empty() : Shapes.box(0, 0, 0, 1, getOwnHeight(), 1); }
}
