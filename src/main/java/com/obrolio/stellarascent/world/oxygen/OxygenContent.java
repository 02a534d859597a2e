/*
 * Declares the mod's pressurized-air content under the stellarascent namespace: a gas fluid and
 * its type, a gas menu, gas machine, pump and pipe blocks with their block entities, and helmet,
 * jetpack, tether, rope-cutter and sealed-chestplate items. Every entry is a deferred holder whose
 * supplier runs only when its registry fires, so suppliers may read holders of registries that
 * fire earlier, such as block entity types reading blocks. register(bus) adds the remaining block
 * items, attaches each deferred register to the mod bus, and hooks creative-tab, common-setup and
 * capability events. GasBlock is the shared kinetic block for the oxygenator and both tanks; it
 * opens the machine's menu and drops itself with the machine's saved data.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.world.PlacementOrientation;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registers the pressurized-air fluid, gas machines, pumps, pipes and space gear. */
public final class OxygenContent {
    /**
     * Blocks, items and block entity types share one namespace; each register only takes effect
     * once attached to the bus in register(bus).
     */
    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("stellarascent");
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("stellarascent");
    static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "stellarascent");

    static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "stellarascent");
    /**
     * The gas_tank menu type builds GasMenu instances through its constructor reference and is
     * enabled under the default feature flags.
     */
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<GasMenu>>
            MENU = MENUS.register("gas_tank", () -> new net.minecraft.world.inventory.MenuType<>(GasMenu::new, FeatureFlags.DEFAULT_FLAGS));

    static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "stellarascent");

    static final DeferredRegister<FluidType> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "stellarascent");
    /**
     * The fluid type has a negative density and a viscosity of 100, and players neither drown nor
     * swim in it.
     */
    public static final DeferredHolder<FluidType, FluidType> AIR_TYPE = TYPES.register("pressurized_air",
            () -> new FluidType(FluidType.Properties.create().density(-1).viscosity(100)
                    .canDrown(false).canSwim(false)));

    /**
     * Source and flowing forms each get a fresh Properties from properties(), but both point at
     * the same three holders, so they recognise each other as one fluid.
     */
    public static final DeferredHolder<Fluid, net.neoforged.neoforge.fluids.BaseFlowingFluid.Source> AIR =
            FLUIDS.register("pressurized_air", () -> new net.neoforged.neoforge.fluids.BaseFlowingFluid.Source(properties()));
    public static final DeferredHolder<Fluid, net.neoforged.neoforge.fluids.BaseFlowingFluid.Flowing> FLOWING_AIR =
            FLUIDS.register("flowing_pressurized_air", () -> new net.neoforged.neoforge.fluids.BaseFlowingFluid.Flowing(properties()));

    public static final DeferredBlock<GasBlock> OXYGENATOR =
            BLOCKS.register("oxygenator", () -> new GasBlock(true, false));

    public static final DeferredBlock<GasBlock> TANK =
            BLOCKS.register("gas_tank", () -> new GasBlock(false, false));
    public static final DeferredBlock<GasBlock> CREATIVE_TANK =
            BLOCKS.register("creative_gas_tank", () -> new GasBlock(false, true));
    /**
     * One block entity type backs all three GasBlock variants; its supplier calls get() on the
     * blocks, which are already registered when block entity types are built. Passing null to
     * build means no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GasMachine>> MACHINE =
            ENTITIES.register("gas_machine", () -> BlockEntityType.Builder.of(GasMachine::new,
                    OXYGENATOR.get(), TANK.get(), CREATIVE_TANK.get()).build(null));

    // Pressure pump; the legacy gas_pump block shares the same block entity type.
    public static final DeferredBlock<GasPumpBlock> PUMP =
            BLOCKS.register("pressure_pump", GasPumpBlock::new);
    /**
     * LEGACY_PUMP is declared below this field, so it is written with the class name: a
     * simple-name forward reference would not compile, and the lambda body runs only at
     * registration, after both fields are set.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GasPumpBlock.Entity>> PUMP_ENTITY =
            ENTITIES.register("gas_pump", () -> BlockEntityType.Builder.of(GasPumpBlock.Entity::new,
                    PUMP.get(), OxygenContent.LEGACY_PUMP.get()).build(null));
    public static final DeferredBlock<GasPumpBlock> LEGACY_PUMP =
            BLOCKS.register("gas_pump", GasPumpBlock::new);
    public static final DeferredBlock<GasPipeBlock> PIPE =
            BLOCKS.register("gas_pipe", GasPipeBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GasPipeBlock.Entity>> PIPE_ENTITY =
            ENTITIES.register("gas_pipe", () -> BlockEntityType.Builder.of(
                    GasPipeBlock.Entity::new, PIPE.get()).build(null));

    /**
     * The no-argument and boolean constructors give the normal and creative variants; the same
     * pattern is used for the helmet.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<SpaceJetpack> JETPACK =
            ITEMS.register("space_jetpack", () -> new SpaceJetpack());

    public static final net.neoforged.neoforge.registries.DeferredItem<SpaceJetpack> CREATIVE_JETPACK =
            ITEMS.register("creative_space_jetpack", () -> new SpaceJetpack(true));

    public static final net.neoforged.neoforge.registries.DeferredItem<SpaceTether> TETHER =
            ITEMS.register("space_tether", SpaceTether::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<RopeCutters> ROPE_CUTTERS =
            ITEMS.register("rope_cutters", RopeCutters::new);
    public static final net.neoforged.neoforge.registries.DeferredItem<SpaceHelmet> HELMET =
            ITEMS.register("space_helmet", () -> new SpaceHelmet());

    public static final net.neoforged.neoforge.registries.DeferredItem<SpaceHelmet> CREATIVE_HELMET =
            ITEMS.register("creative_space_helmet", () -> new SpaceHelmet(true));

    /**
     * Iron material and chestplate slot; the durability passed is the chestplate base value times
     * 15, which is 16 × 15 = 240.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<ArmorItem> SEALED_CHESTPLATE =
            ITEMS.register("sealed_iron_chestplate", () -> new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15))));

    /**
     * slopeFindDistance 0 stops the fluid searching for downhill paths, and a drop of 8 per block
     * takes a level-8 source straight to 0 in its side neighbours, so it does not spread sideways;
     * updates run every 5 ticks.
     */
    private static net.neoforged.neoforge.fluids.BaseFlowingFluid.Properties properties() {
        return new net.neoforged.neoforge.fluids.BaseFlowingFluid.Properties(AIR_TYPE, AIR, FLOWING_AIR)
                .slopeFindDistance(0).levelDecreasePerBlock(8).tickRate(5);
    }

    public static void register(IEventBus bus) {
        // Only the sealed chestplate goes in the combat tab; the rest go in tools and utilities
        // below.
        bus.addListener((net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.COMBAT) e.accept(SEALED_CHESTPLATE.get());
        });

        // enqueueWork moves the edit onto the main thread, because the water cauldron's
        // interaction map is shared game state. The four items then use the dyed-item interaction
        // vanilla uses to wash dye off leather armour.
        bus.addListener((net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent e) -> e.enqueueWork(() -> {
            for (var item : List.of(HELMET.get(), CREATIVE_HELMET.get(), JETPACK.get(), CREATIVE_JETPACK.get()))
                CauldronInteraction.WATER.map().put(item, CauldronInteraction.DYED_ITEM);
        }));

        // These item entries are added before ITEMS is attached to the bus below, so they are
        // included when the item registry fires. Each reuses its block's path as the item id and
        // stacks to one.
        for (var b : List.of(OXYGENATOR, TANK, CREATIVE_TANK))
            ITEMS.register(b.getId().getPath(), () -> new BlockItem(b.get(), new Item.Properties().stacksTo(1)) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
                    super.appendHoverText(stack, context, lines, flag);
                    // The component is present when the block was dropped through
                    // GasBlock.getDrops, which saves the machine into the stack.
                    var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
                    // The amount is read from Air → Fluid in the saved tag; missing data or
                    // missing registries give 0, and an unparsable entry gives an empty stack,
                    // also 0. A saved 16000 shows as "Air: 16000 / 64000".
                    int amount = data == null || context.registries() == null ? 0 : FluidStack.parseOptional(context.registries(),
                            data.copyTag().getCompound("Air").getCompound("Fluid")).getAmount();
                    lines.add(Component.literal(b.get().creative ? "Unlimited pressurized air" : "Air: " + amount + " / 64000"));
                    // The oxygenator describes its rear shaft and spin directions; both tanks
                    // describe refilling instead.
                    if (b.get().oxygenator) {
                        lines.add(Component.literal("Shaft connection: back only. Viewed from the rear shaft:"));
                        lines.add(Component.literal("Clockwise: collect/store air. Anticlockwise: disperse air."));
                    } else lines.add(Component.literal("Open to refill helmets, backtanks and air-powered jetpacks."));
                }
            });
        // The legacy gas_pump block still gets an item so it can exist in inventories, though only
        // the pressure pump is put in a creative tab.
        ITEMS.register("gas_pump", () -> new BlockItem(LEGACY_PUMP.get(), new Item.Properties()));
        ITEMS.register("pressure_pump", () -> new BlockItem(PUMP.get(), new Item.Properties()));
        ITEMS.register("gas_pipe", () -> new BlockItem(PIPE.get(), new Item.Properties()));
        bus.addListener((net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent e) -> {
            // The event fires once per tab, so every other tab is skipped.
            if (e.getTabKey() != CreativeModeTabs.TOOLS_AND_UTILITIES) return;
            for (var b : List.of(OXYGENATOR, TANK, CREATIVE_TANK)) e.accept(b.get());
            e.accept(PUMP.get());
            e.accept(HELMET.get());
            e.accept(CREATIVE_HELMET.get());
            e.accept(JETPACK.get());
            e.accept(CREATIVE_JETPACK.get());
            e.accept(PIPE.get());
            e.accept(ROPE_CUTTERS.get());
        });
        // All entries, including the block items above, must be added before this point; the fluid
        // capability listener below is registered last.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        TYPES.register(bus);
        MENUS.register(bus);
        FLUIDS.register(bus);
        // Expose the machine's air tank as a fluid handler on every side.
        bus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent e) ->
                e.registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
                        MACHINE.get(), (be, side) -> ((GasMachine) be).air));
    }

    /**
     * Holds only static registrations and is never instantiated.
     */
    private OxygenContent() {}

    /**
     * Create kinetic block for the oxygenator and both tanks, told apart only by the two flags;
     * all three use the shared gas machine block entity.
     */
    public static final class GasBlock extends KineticBlock implements IBE<GasMachine> {
        public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING =
                net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;

        /**
         * True only for the oxygenator; decides its rotation axis, its shaft side and its tooltip
         * text.
         */
        public final boolean oxygenator;
        /**
         * True only for the creative tank, whose tooltip shows unlimited air instead of an amount.
         */
        public final boolean creative;

        /**
         * Copies iron block properties with strength 3 and no occlusion, then sets north as the
         * default facing.
         */
        GasBlock(boolean oxygenator, boolean creative) {
            super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(3f).noOcclusion());
            this.oxygenator = oxygenator;
            this.creative = creative;
            registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
        }

        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // The super call keeps the kinetic block's own state properties before FACING is
            // added.
            super.createBlockStateDefinition(builder); builder.add(FACING);
        }
        @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
            // With placement orientation enabled, the front takes the clicked face; otherwise it
            // faces the player, so a player looking north places a block facing south.
            Direction face = PlacementOrientation.enabled(context.getPlayer()) ? context.getClickedFace()
                    : context.getHorizontalDirection().getOpposite();
            return defaultBlockState().setValue(FACING, face);
        }

        @Override public Class<GasMachine> getBlockEntityClass() { return GasMachine.class; }
        @Override public BlockEntityType<? extends GasMachine> getBlockEntityType() { return MACHINE.get(); }
        /**
         * The oxygenator spins along its facing axis; tanks report the vertical axis.
         */
        @Override public Direction.Axis getRotationAxis(BlockState s) { return oxygenator ? s.getValue(FACING).getAxis() : Direction.Axis.Y; }
        @Override public boolean hasShaftTowards(LevelReader l, BlockPos p, BlockState s, Direction d) {
            // Only the oxygenator connects, and only on its back: a north-facing oxygenator takes
            // its shaft from the south.
            return oxygenator && d == s.getValue(FACING).getOpposite();
        }

        @Override protected InteractionResult useWithoutItem(
                BlockState s, Level l, BlockPos p, Player player, BlockHitResult hit) {
            // The menu opens only on the server side and only if the block entity is a GasMachine;
            // the client just reports success.
            if (!l.isClientSide && player instanceof ServerPlayer server && l.getBlockEntity(p) instanceof GasMachine machine)
                server.openMenu(machine);
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            return InteractionResult.sidedSuccess(l.isClientSide);
        }

        /**
         * The drop list is always one item of this block, not a loot-table result; when the loot
         * context carries the machine, its data is saved into that item, which the tooltip reads
         * back.
         */
        @Override protected List<ItemStack> getDrops(BlockState s, LootParams.Builder builder) {
            ItemStack stack = new ItemStack(this);
            if (builder.getOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY)
                    instanceof GasMachine machine) machine.saveToItem(stack, builder.getLevel().registryAccess());
            return List.of(stack);
        }
    }


}
