// Plain stand-in for the host mod com.simibubi.create.AllBlocks: only what this project calls.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.pulley.PulleyBlock;
import com.simibubi.create.content.decoration.MetalLadderBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import java.util.function.Supplier;

/** Create's blocks; each is made the first time it is asked for, those with an id here when the mod loads, registered with their items and block entity types. */
public class AllBlocks {
    /** A block made once, on first use. */
    public static final class BlockEntry<T extends Block> implements Supplier<T> {
        private final Supplier<T> factory;
        private T block;

        BlockEntry(Supplier<T> factory) { this.factory = factory; }

        /**
         * Here the factory builds the block on the first call. In Create, the entry returns the
         * block that Registrate registered.
         */
        public synchronized T get() { if (block == null) block = factory.get(); return block; }
        public BlockState getDefaultState() { return get().defaultBlockState(); }
        public boolean has(BlockState state) { return state.is(get()); }
        public ItemStack asStack() { return new ItemStack(get()); }
    }

    private static BlockBehaviour.Properties metal() { return BlockBehaviour.Properties.of().strength(2.0F); }

    /**
     * This type is built with an empty set of valid blocks and is never registered here, unlike
     * Create's registered pipe block entity type.
     */
    private static final BlockEntityType<FluidPipeBlockEntity> FLUID_PIPE_TYPE = new BlockEntityType<>((pos, state) -> new FluidPipeBlockEntity(AllBlocks.FLUID_PIPE_TYPE, pos, state), java.util.Set.of());
    public static final BlockEntry<FluidPipeBlock> FLUID_PIPE = new BlockEntry<>(() -> new FluidPipeBlock(metal().noOcclusion()) {
        @Override public BlockEntityType<? extends FluidPipeBlockEntity> getBlockEntityType() { return FLUID_PIPE_TYPE; }
    });
    public static final BlockEntry<PumpBlock> MECHANICAL_PUMP = new BlockEntry<>(() -> new PumpBlock(metal().noOcclusion()));
    public static final BlockEntry<FluidTankBlock> FLUID_TANK = new BlockEntry<>(() -> new FluidTankBlock(metal().noOcclusion()));
    public static final BlockEntry<CreativeMotorBlock> CREATIVE_MOTOR = new BlockEntry<>(() -> new CreativeMotorBlock(metal().noOcclusion()));
    public static final BlockEntry<RedstoneLinkBlock> REDSTONE_LINK = new BlockEntry<>(() -> new RedstoneLinkBlock(metal().noOcclusion()));
    public static final BlockEntry<PulleyBlock> ROPE_PULLEY = new BlockEntry<>(() -> new PulleyBlock(metal()));
    public static final BlockEntry<Block> ROPE = new BlockEntry<>(() -> new Block(BlockBehaviour.Properties.of().strength(0.8F).noOcclusion()));
    public static final BlockEntry<ShaftBlock> SHAFT = new BlockEntry<>(() -> new ShaftBlock(metal().noOcclusion()));
    /**
     * In this stub COGWHEEL is a plain ShaftBlock and WHITE_SAIL a plain Block, whereas Create
     * uses its own cogwheel and sail block classes.
     */
    public static final BlockEntry<ShaftBlock> COGWHEEL = new BlockEntry<>(() -> new ShaftBlock(metal().noOcclusion()));
    public static final BlockEntry<MetalLadderBlock> ANDESITE_LADDER = new BlockEntry<>(() -> new MetalLadderBlock(metal().noOcclusion()));
    public static final BlockEntry<MetalLadderBlock> BRASS_LADDER = new BlockEntry<>(() -> new MetalLadderBlock(metal().noOcclusion()));
    public static final BlockEntry<MetalLadderBlock> COPPER_LADDER = new BlockEntry<>(() -> new MetalLadderBlock(metal().noOcclusion()));
    public static final BlockEntry<SeatBlock> RED_SEAT = new BlockEntry<>(() -> new SeatBlock(BlockBehaviour.Properties.of().strength(0.8F).noOcclusion()));
    public static final BlockEntry<Block> WHITE_SAIL = new BlockEntry<>(() -> new Block(BlockBehaviour.Properties.of().strength(0.5F).noOcclusion()));

    static {
        // Only these four blocks, with their items, and two block entity types are registered in
        // this stub. The other entries stay unregistered, whereas Create registers every block it
        // declares.
        register("creative_motor", CREATIVE_MOTOR.get());
        register("shaft", SHAFT.get());
        register("red_seat", RED_SEAT.get());
        register("white_sail", WHITE_SAIL.get());
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("motor"), CreativeMotorBlock.TYPE);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id("simple_kinetic"), ShaftBlock.TYPE);
    }

    private static void register(String path, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, id(path), block);
        Registry.register(BuiltInRegistries.ITEM, id(path), new BlockItem(block, new Item.Properties()));
    }
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("create", path); }
}
