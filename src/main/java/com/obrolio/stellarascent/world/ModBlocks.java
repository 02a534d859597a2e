/*
 * Declares the mod's blocks and block entity types under the "stellarascent" namespace using two
 * NeoForge deferred registers, one for blocks and one for block entity types, which fill as the
 * static fields initialize. Each block entity type's supplier reads its block through that block's
 * holder, so the lookup happens only when the registry is populated, not at class load. The mod
 * must call register with its event bus: it attaches both registers and adds listeners that expose
 * an energy-storage capability on a set of block entity types. forFace and grassBlocks map each
 * PhysicalCube face to its own grass block. Java runs static initializers top to bottom, so each
 * register has to stay declared above the fields that use it.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.portal.CoreGateBlock;
import com.obrolio.stellarascent.world.portal.CorePortalBorderBlock;
import com.obrolio.stellarascent.world.portal.CorePortalMonitorBlock;
import com.obrolio.stellarascent.world.portal.LayerPortalBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static members and is never instantiated, so every holder is created once, when the
 * class first loads.
 */
public final class ModBlocks {
    /**
     * Every block below is added to this register by name, giving ids such as
     * stellarascent:trailer. TRAILER reads this field by simple name in its initializer, so the
     * field must stay above every block field; moving it lower would be an illegal forward
     * reference and would not compile.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("stellarascent");

    public static final DeferredBlock<TrailerBlock> TRAILER =
            BLOCKS.register("trailer", TrailerBlock::new);

    /**
     * A separate registry from BLOCKS, so a block entity type may share its block's name, such as
     * "trailer", without a clash.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "stellarascent");

    /**
     * The supplier runs only when the block entity type registry is filled, which happens after
     * the blocks exist, so TRAILER.get() resolves then. Builder.of lists TRAILER as the only valid
     * host block, and build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TrailerBlockEntity>> TRAILER_ENTITY =
            BLOCK_ENTITIES.register("trailer", () -> BlockEntityType.Builder
                    .of(TrailerBlockEntity::new, TRAILER.get()).build(null));

    public static final DeferredBlock<GravimeterBlock> GRAVIMETER =
            BLOCKS.register("gravimeter", GravimeterBlock::new);

    public static final DeferredBlock<AntimatterBombBlock> ANTIMATTER_BOMB =
            BLOCKS.register("antimatter_bomb", AntimatterBombBlock::new);
    /**
     * Follows the same pattern as TRAILER_ENTITY: the type is bound to the one block instance
     * named in Builder.of, and its supplier reads that block only when the registry fills.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AntimatterBombBlockEntity>> ANTIMATTER_BOMB_ENTITY =
            BLOCK_ENTITIES.register("antimatter_bomb", () -> BlockEntityType.Builder
                    .of(AntimatterBombBlockEntity::new, ANTIMATTER_BOMB.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GravimeterBlockEntity>> GRAVIMETER_ENTITY =
            BLOCK_ENTITIES.register("gravimeter", () -> BlockEntityType.Builder
                    .of(GravimeterBlockEntity::new, GRAVIMETER.get()).build(null));

    public static final DeferredBlock<ArtificialGravityManipulatorBlock> ARTIFICIAL_GRAVITY_MANIPULATOR =
            BLOCKS.register("artificial_gravity_manipulator", ArtificialGravityManipulatorBlock::new);
    /**
     * register attaches no energy capability to this type. Among the block entity types declared
     * here, the same is true of the trailer, antimatter bomb, time warper, redstone timer, stellar
     * beacon and flora types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArtificialGravityManipulatorBlockEntity>> ARTIFICIAL_GRAVITY_MANIPULATOR_ENTITY =
            BLOCK_ENTITIES.register("artificial_gravity_manipulator", () -> BlockEntityType.Builder
                    .of(ArtificialGravityManipulatorBlockEntity::new, ARTIFICIAL_GRAVITY_MANIPULATOR.get()).build(null));

    public static final DeferredBlock<OxygenSensorBlock> OXYGEN_SENSOR =
            BLOCKS.register("oxygen_sensor", OxygenSensorBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OxygenSensorBlockEntity>> OXYGEN_SENSOR_ENTITY =
            BLOCK_ENTITIES.register("oxygen_sensor", () -> BlockEntityType.Builder
                    .of(OxygenSensorBlockEntity::new, OXYGEN_SENSOR.get()).build(null));

    public static final DeferredBlock<TimeWarperBlock> TIME_WARPER =
            BLOCKS.register("time_warper", TimeWarperBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TimeWarperBlockEntity>> TIME_WARPER_ENTITY =
            BLOCK_ENTITIES.register("time_warper", () -> BlockEntityType.Builder
                    .of(TimeWarperBlockEntity::new, TIME_WARPER.get()).build(null));

    public static final DeferredBlock<RedstoneTimerBlock> REDSTONE_TIMER =
            BLOCKS.register("redstone_timer", RedstoneTimerBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RedstoneTimerBlockEntity>> REDSTONE_TIMER_ENTITY =
            BLOCK_ENTITIES.register("redstone_timer", () -> BlockEntityType.Builder
                    .of(RedstoneTimerBlockEntity::new, REDSTONE_TIMER.get()).build(null));

    public static final DeferredBlock<CreativeEnergyBlock> CREATIVE_ENERGY =
            BLOCKS.register("creative_energy", CreativeEnergyBlock::new);
    /**
     * Its energy capability is the static CreativeEnergyBlockEntity.ENERGY, so every creative
     * energy block exposes one shared storage object.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativeEnergyBlockEntity>> CREATIVE_ENERGY_ENTITY =
            BLOCK_ENTITIES.register("creative_energy", () -> BlockEntityType.Builder
                    .of(CreativeEnergyBlockEntity::new, CREATIVE_ENERGY.get()).build(null));

    public static final DeferredBlock<SolarPanelBlock> SOLAR_PANEL =
            BLOCKS.register("solar_panel", SolarPanelBlock::new);
    /**
     * Its capability returns the entity's energy field on every side, ignoring which face is
     * asked.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SolarPanelBlockEntity>> SOLAR_PANEL_ENTITY =
            BLOCK_ENTITIES.register("solar_panel", () -> BlockEntityType.Builder
                    .of(SolarPanelBlockEntity::new, SOLAR_PANEL.get()).build(null));

    /**
     * Reads BLOCKS at run time rather than by a forward reference, so it only works for fields
     * declared below BLOCKS. The result is a plain Block: the grass block's full property set is
     * copied, but none of the behavior coded in the grass block's own class carries over.
     */
    private static DeferredBlock<Block> grass(String name) {
        return BLOCKS.registerSimpleBlock(name, BlockBehaviour.Properties.ofFullCopy(Blocks.GRASS_BLOCK));
    }

    /** a grass block per face — {@code grass_top} etc. */
    public static final DeferredBlock<Block> GRASS_TOP = grass("grass_top");
    /**
     * These six must stay in step with the cases in forFace and the array in grassBlocks; a new
     * face variant needs a holder here and an entry in both.
     */
    public static final DeferredBlock<Block> GRASS_BOTTOM = grass("grass_bottom");
    public static final DeferredBlock<Block> GRASS_EAST = grass("grass_east");
    public static final DeferredBlock<Block> GRASS_WEST = grass("grass_west");
    public static final DeferredBlock<Block> GRASS_SOUTH = grass("grass_south");
    public static final DeferredBlock<Block> GRASS_NORTH = grass("grass_north");

    /** cameras + monitor (generic directional device blocks). */
    public static final DeferredBlock<Block> WIRELESS_CAMERA =
            BLOCKS.register("wireless_camera", () -> new DirectionalDeviceBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion()));
    /**
     * ofFullCopy copies iron's properties first, and strength(2.5F) then sets both hardness and
     * blast resistance to 2.5. noOcclusion stops the block from hiding its neighbors' faces.
     */
    public static final DeferredBlock<Block> ADVANCED_CAMERA =
            BLOCKS.register("advanced_camera", () -> new DirectionalDeviceBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion()));
    public static final DeferredBlock<Block> CAMERA_MONITOR =
            BLOCKS.register("camera_monitor", () -> new DirectionalDeviceBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion()));

    public static final DeferredBlock<Block> SPACE_SPEEDOMETER =
            BLOCKS.register("space_speedometer", () -> new DirectionalDeviceBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion()));
    /** the satellite: light level 3 while its roll is above zero, otherwise 1. */
    public static final DeferredBlock<Block> SATELLITE =
            BLOCKS.register("satellite", () -> new DirectionalDeviceBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK).strength(2.5F).noOcclusion()
                            .lightLevel(s -> s.getValue(DirectionalDeviceBlock.ROLL) > 0 ? 3 : 1)));

    public static final DeferredBlock<Block> ASTEROID_SURVEYOR =
            BLOCKS.register("asteroid_surveyor", () -> new DirectionalDeviceBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion()));

    /**
     * All six directional device blocks share the DirectionalDeviceBlock class, but each gets a
     * distinct entity type bound only to its own block instance. Placing one of these entities on
     * another camera block is therefore outside that type's valid blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WirelessCameraBlockEntity>> WIRELESS_CAMERA_ENTITY =
            BLOCK_ENTITIES.register("wireless_camera", () -> BlockEntityType.Builder
                    .of(WirelessCameraBlockEntity::new, WIRELESS_CAMERA.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdvancedCameraBlockEntity>> ADVANCED_CAMERA_ENTITY =
            BLOCK_ENTITIES.register("advanced_camera", () -> BlockEntityType.Builder
                    .of(AdvancedCameraBlockEntity::new, ADVANCED_CAMERA.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CameraMonitorBlockEntity>> CAMERA_MONITOR_ENTITY =
            BLOCK_ENTITIES.register("camera_monitor", () -> BlockEntityType.Builder
                    .of(CameraMonitorBlockEntity::new, CAMERA_MONITOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpaceSpeedometerBlockEntity>> SPACE_SPEEDOMETER_ENTITY =
            BLOCK_ENTITIES.register("space_speedometer", () -> BlockEntityType.Builder
                    .of(SpaceSpeedometerBlockEntity::new, SPACE_SPEEDOMETER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SatelliteBlockEntity>> SATELLITE_ENTITY =
            BLOCK_ENTITIES.register("satellite", () -> BlockEntityType.Builder
                    .of(SatelliteBlockEntity::new, SATELLITE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AsteroidSurveyorBlockEntity>> ASTEROID_SURVEYOR_ENTITY =
            BLOCK_ENTITIES.register("asteroid_surveyor", () -> BlockEntityType.Builder
                    .of(AsteroidSurveyorBlockEntity::new, ASTEROID_SURVEYOR.get()).build(null));

    /** core device properties: unbreakable, no loot, blocks pistons, no occlusion. */
    private static BlockBehaviour.Properties coreDeviceProperties(Block base) {
        // The base block's properties are copied in full first, so the overrides below take effect
        // over them. Callers can chain further settings on the result, as CORE_GATE does with
        // lightLevel and CORE_RETURN does with noCollission.
        return BlockBehaviour.Properties.ofFullCopy(base)
                .strength(-1.0F, 3_600_000.0F).noLootTable()
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK).noOcclusion();
    }

    /**
     * The light level is a constant 11 for every state. The false argument is the return flag that
     * CORE_RETURN sets to true; otherwise both gates share the same class.
     */
    public static final DeferredBlock<Block> CORE_GATE =
            BLOCKS.register("core_gate", () -> new CoreGateBlock(
                    coreDeviceProperties(Blocks.NETHER_PORTAL).lightLevel(s -> 11), false));
    /**
     * No light override is set here, so whatever light emission the full copy takes from crying
     * obsidian stays in place.
     */
    public static final DeferredBlock<Block> CORE_TELEPORTER =
            BLOCKS.register("core_teleporter", () -> new CorePortalBorderBlock(
                    coreDeviceProperties(Blocks.CRYING_OBSIDIAN)));
    /**
     * Gives off a constant light level of 8, set after the core device properties so it replaces
     * the copied emission from iron.
     */
    public static final DeferredBlock<Block> CORE_PORTAL_MONITOR =
            BLOCKS.register("core_portal_monitor", () -> new CorePortalMonitorBlock(
                    coreDeviceProperties(Blocks.IRON_BLOCK).lightLevel(s -> 8)));
    /** stellar portal: light level 12 while active, otherwise 3. */
    public static final DeferredBlock<Block> STELLAR_PORTAL =
            BLOCKS.register("stellar_portal", () -> new StellarPortalBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN).strength(4.5F)
                            .lightLevel(s -> s.getValue(StellarPortalBlock.ACTIVE) ? 12 : 3).noOcclusion()));
    /**
     * Besides being bound to STELLAR_PORTAL alone, this type gets an energy capability in the last
     * listener of register.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StellarPortalBlockEntity>> STELLAR_PORTAL_ENTITY =
            BLOCK_ENTITIES.register("stellar_portal", () -> BlockEntityType.Builder
                    .of(StellarPortalBlockEntity::new, STELLAR_PORTAL.get()).build(null));
    /** the return gate: a collision-less core gate with the return flag set. */
    public static final DeferredBlock<Block> CORE_RETURN =
            BLOCKS.register("core_return", () -> new CoreGateBlock(
                    coreDeviceProperties(Blocks.END_PORTAL).noCollission(), true));

    /**
     * Does not go through coreDeviceProperties, so none of the core overrides apply; every
     * property, including collision and light, is copied unchanged from the nether portal.
     */
    public static final DeferredBlock<Block> LAYER_PORTAL =
            BLOCKS.register("layer_portal", () -> new LayerPortalBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.NETHER_PORTAL)));

    /** the flight set: brake + astral flight assist. */
    public static final DeferredBlock<Block> FLIGHT_BRAKE =
            BLOCKS.register("flight_brake", () -> new FlightBrakeBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(3.0F)));
    public static final DeferredBlock<Block> ASTRAL_FLIGHT_ASSIST =
            BLOCKS.register("astral_flight_assist", () -> new AstralFlightAssistBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F)));

    /** the stellar beacon: glass-sounding, full light level. */
    public static final DeferredBlock<Block> STELLAR_BEACON =
            BLOCKS.register("stellar_beacon", () -> new StellarBeaconBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.BEACON).strength(3.5F)
                            .requiresCorrectToolForDrops().sound(net.minecraft.world.level.block.SoundType.GLASS)
                            .lightLevel(s -> 15).noOcclusion()));

    /** raw antimatter ore. */
    public static final DeferredBlock<Block> ANTIMATTER_ORE =
            BLOCKS.register("antimatter_ore", () -> new Block(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.ANCIENT_DEBRIS).requiresCorrectToolForDrops()
                            .lightLevel(s -> 4)));

    /**
     * Declared after the beacon and ore blocks; the order of declarations does not matter here,
     * because each supplier reads its block only when the registry fills.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlightBrakeBlockEntity>> FLIGHT_BRAKE_ENTITY =
            BLOCK_ENTITIES.register("flight_brake", () -> BlockEntityType.Builder
                    .of(FlightBrakeBlockEntity::new, FLIGHT_BRAKE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AstralFlightAssistBlockEntity>> ASTRAL_FLIGHT_ASSIST_ENTITY =
            BLOCK_ENTITIES.register("astral_flight_assist", () -> BlockEntityType.Builder
                    .of(AstralFlightAssistBlockEntity::new, ASTRAL_FLIGHT_ASSIST.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StellarBeaconBlockEntity>> STELLAR_BEACON_ENTITY =
            BLOCK_ENTITIES.register("stellar_beacon", () -> BlockEntityType.Builder
                    .of(StellarBeaconBlockEntity::new, STELLAR_BEACON.get()).build(null));

    /** alien flora — non-solid, light level 11 while lit. */
    public static final DeferredBlock<Block> FLORA = BLOCKS.register("flora",
            () -> new FloraBlock(BlockBehaviour.Properties.of()
                    .strength(0.3F).noCollission().noOcclusion()
                    .sound(net.minecraft.world.level.block.SoundType.AZALEA)
                    .lightLevel(s -> s.getValue(FloraBlock.LIT) ? 11 : 0)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FloraBlockEntity>> FLORA_ENTITY =
            BLOCK_ENTITIES.register("flora", () -> BlockEntityType.Builder
                    .of(FloraBlockEntity::new, FLORA.get()).build(null));

    /** the grass block dressed for a face. */
    public static Block forFace(PhysicalCube.Face face) {
        // The switch expression has no default, so Java requires a case for every Face constant;
        // adding a constant without a case here fails to compile. For example, EAST returns
        // GRASS_EAST's block.
        return switch (face) {
            case TOP -> GRASS_TOP.get();
            case BOTTOM -> GRASS_BOTTOM.get();
            case EAST -> GRASS_EAST.get();
            case WEST -> GRASS_WEST.get();
            case SOUTH -> GRASS_SOUTH.get();
            case NORTH -> GRASS_NORTH.get();
        };
    }

    /** The per-face grass blocks: top, bottom, east, west, south, north. */
    public static Block[] grassBlocks() {
        // Builds a new array on each call, so callers may change it freely. Index 0 is top through
        // index 5 north, the same order as the cases in forFace. The holders resolve only once the
        // block registry is filled.
        return new Block[]{GRASS_TOP.get(), GRASS_BOTTOM.get(), GRASS_EAST.get(), GRASS_WEST.get(),
                GRASS_SOUTH.get(), GRASS_NORTH.get()};
    }

    public static void register(IEventBus modBus) {
        // Each listener reads its entity type holder only when the capability event fires, after
        // the registries are populated. The provider hands back the entity's own storage for the
        // queried side, and that side can be null when a caller asks without a face.
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, OXYGEN_SENSOR_ENTITY.get(),
                (be, side) -> be.powerInput(side)));
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, WIRELESS_CAMERA_ENTITY.get(),
                (be, side) -> be.powerInput(side)));
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, ADVANCED_CAMERA_ENTITY.get(),
                (be, side) -> be.powerInput(side)));
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, CAMERA_MONITOR_ENTITY.get(),
                (be, side) -> be.powerInput(side)));
        // Ignores both the entity and the side and returns the same static storage, so every
        // creative energy block shares one energy store.
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, CREATIVE_ENERGY_ENTITY.get(),
                (be, side) -> CreativeEnergyBlockEntity.ENERGY));
        // Hooks both registers to the mod bus; without this, no entry is registered and the
        // holders stay unbound. Placing it among the listener calls changes nothing, because
        // nothing runs until the bus posts its events.
        BLOCKS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // Returns the entity's energy field whatever side is asked, unlike the powerInput(side)
        // providers.
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, SOLAR_PANEL_ENTITY.get(),
                (be, side) -> be.energy));
        // The fully qualified names refer to the same event and capability classes as the imports
        // used above, so these listeners behave exactly like the earlier ones.
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                ASTRAL_FLIGHT_ASSIST_ENTITY.get(), (be, side) -> be.powerInput(side)));
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                FLIGHT_BRAKE_ENTITY.get(), (be, side) -> be.powerInput(side)));
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                ASTEROID_SURVEYOR_ENTITY.get(), (be, side) -> be.powerInput(side)));
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                SATELLITE_ENTITY.get(), (be, side) -> be.powerInput(side)));
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                SPACE_SPEEDOMETER_ENTITY.get(), (be, side) -> be.powerInput(side)));
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                GRAVIMETER_ENTITY.get(), (be, side) -> be.powerInput(side)));
        // Like the other powerInput providers, each block entity's own method decides what
        // storage, if any, a given side exposes.
        modBus.addListener((net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK,
                STELLAR_PORTAL_ENTITY.get(), (be, side) -> be.powerInput(side)));
    }

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * holders and methods.
     */
    private ModBlocks() {}
}
