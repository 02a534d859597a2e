/*
 * Collects the mod's items in one deferred item register under the "stellarascent" namespace:
 * standalone tools, materials and foods first, then block items that the block helper builds from
 * ModBlocks entries. Each static field is a deferred handle that the register fills in later, when
 * the registry event fires. Field initialisers run in declaration order when the class is first
 * used. Because register is a static member of the same class, calling it initialises every field
 * first, so all entries are added before the register is attached to the bus.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.discovery.AlienFoods;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.huge.AlienEggItem;
import com.obrolio.stellarascent.world.library.ContraptionLibraryItem;
import com.obrolio.stellarascent.world.library.ContraptionRemoverItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the items of the "stellarascent" namespace: the tools and materials, and one block item
 * for each placeable block of ModBlocks, registered under the block's own path. The flora block
 * has no block item; it is planted from a cutting.
 */
public final class ModItems {
    /**
     * The single register every field adds to; its namespace forms the first half of each item id,
     * e.g. "stellarascent:telescope".
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("stellarascent");

    /**
     * No properties are passed here, so whatever the scanner needs comes from its own constructor.
     */
    public static final DeferredItem<AlienScannerItem> ALIEN_SCANNER =
            ITEMS.register("alien_scanner", AlienScannerItem::new);
    /** Held in the main hand while the scanner sits in the off hand; it zooms like a spyglass. */
    public static final DeferredItem<SpyglassItem> TELESCOPE =
            ITEMS.register("telescope", () -> new SpyglassItem(new Item.Properties().stacksTo(1)));
    /**
     * Rare rarity changes only how the item name is coloured, not its behaviour.
     */
    public static final DeferredItem<DragonCompassItem> DRAGON_COMPASS =
            ITEMS.register("dragon_compass", () -> new DragonCompassItem(new Item.Properties().rarity(Rarity.RARE)));
    /** Raw antimatter, the starforge's input and the bomb's charge. */
    public static final DeferredItem<Item> ANTIMATTER =
            ITEMS.register("antimatter", () -> new Item(new Item.Properties().fireResistant().rarity(Rarity.RARE)));
    public static final DeferredItem<ContraptionLibraryItem> CONTRAPTION_LIBRARY =
            ITEMS.register("contraption_library", ContraptionLibraryItem::new);
    public static final DeferredItem<ContraptionRemoverItem> CONTRAPTION_REMOVER =
            ITEMS.register("contraption_remover", ContraptionRemoverItem::new);
    /** Carried anywhere in the inventory, it reports the player's own speed. */
    public static final DeferredItem<Item> POCKET_SPEEDOMETER =
            ITEMS.register("pocket_speedometer", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * Like the scanner, the spanner gets its properties from its own class.
     */
    public static final DeferredItem<SpannerItem> SPANNER =
            ITEMS.register("spanner", SpannerItem::new);
    /**
     * Default properties, so unlike the telescope this stacks to the vanilla maximum.
     */
    public static final DeferredItem<CameraSsdItem> CAMERA_SSD =
            ITEMS.register("camera_ssd", () -> new CameraSsdItem(new Item.Properties()));
    /**
     * The food, egg and flora items each pick their own properties through their constructor
     * references.
     */
    public static final DeferredItem<AlienFoods.Flesh> ALIEN_FLESH =
            ITEMS.register("alien_flesh", AlienFoods.Flesh::new);
    public static final DeferredItem<AlienEggItem> ALIEN_EGG =
            ITEMS.register("alien_egg", AlienEggItem::new);
    public static final DeferredItem<FloraItems.Fruit> FLORA_FRUIT =
            ITEMS.register("flora_fruit", FloraItems.Fruit::new);
    public static final DeferredItem<FloraItems.Cutting> FLORA_CUTTING =
            ITEMS.register("flora_cutting", FloraItems.Cutting::new);

    // Block items, each under its block's path.
    public static final DeferredItem<BlockItem> TRAILER = block(ModBlocks.TRAILER);
    /**
     * Each of these goes through the helper below, so its id follows the block's path rather than
     * a name typed here.
     */
    public static final DeferredItem<BlockItem> GRAVIMETER = block(ModBlocks.GRAVIMETER);
    public static final DeferredItem<BlockItem> ANTIMATTER_BOMB = block(ModBlocks.ANTIMATTER_BOMB);
    public static final DeferredItem<BlockItem> ARTIFICIAL_GRAVITY_MANIPULATOR = block(ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR);
    public static final DeferredItem<BlockItem> OXYGEN_SENSOR = block(ModBlocks.OXYGEN_SENSOR);
    public static final DeferredItem<BlockItem> TIME_WARPER = block(ModBlocks.TIME_WARPER);
    public static final DeferredItem<BlockItem> REDSTONE_TIMER = block(ModBlocks.REDSTONE_TIMER);
    public static final DeferredItem<BlockItem> CREATIVE_ENERGY = block(ModBlocks.CREATIVE_ENERGY);
    public static final DeferredItem<BlockItem> SOLAR_PANEL = block(ModBlocks.SOLAR_PANEL);
    public static final DeferredItem<BlockItem> WIRELESS_CAMERA = block(ModBlocks.WIRELESS_CAMERA);
    public static final DeferredItem<BlockItem> ADVANCED_CAMERA = block(ModBlocks.ADVANCED_CAMERA);
    public static final DeferredItem<BlockItem> CAMERA_MONITOR = block(ModBlocks.CAMERA_MONITOR);
    public static final DeferredItem<BlockItem> SPACE_SPEEDOMETER = block(ModBlocks.SPACE_SPEEDOMETER);
    public static final DeferredItem<BlockItem> SATELLITE = block(ModBlocks.SATELLITE);
    public static final DeferredItem<BlockItem> ASTEROID_SURVEYOR = block(ModBlocks.ASTEROID_SURVEYOR);
    public static final DeferredItem<BlockItem> STELLAR_PORTAL = block(ModBlocks.STELLAR_PORTAL);
    public static final DeferredItem<BlockItem> FLIGHT_BRAKE = block(ModBlocks.FLIGHT_BRAKE);
    public static final DeferredItem<BlockItem> ASTRAL_FLIGHT_ASSIST = block(ModBlocks.ASTRAL_FLIGHT_ASSIST);
    public static final DeferredItem<BlockItem> STELLAR_BEACON = block(ModBlocks.STELLAR_BEACON);
    public static final DeferredItem<BlockItem> ANTIMATTER_ORE = block(ModBlocks.ANTIMATTER_ORE);

    /**
     * Names the item after the block's registry path so item and block share one id; a block at
     * path "gravimeter" gets the item "stellarascent:gravimeter". The id can be read before the
     * block itself exists.
     */
    private static DeferredItem<BlockItem> block(DeferredBlock<? extends Block> block) {
        // block.get() sits inside the supplier, so the block is only resolved when items are
        // created, after blocks are registered. Calling it eagerly during class load would fail,
        // because the block handle is not yet bound.
        return ITEMS.register(block.getId().getPath(), () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /** Attaches the item register to the mod bus; call once, during mod construction. */
    public static void register(IEventBus modBus) {
        // Must run during mod construction, before the registry event fires; entries added to a
        // register after that event are rejected.
        ITEMS.register(modBus);
    }

    /**
     * The class only holds static handles and is never instantiated.
     */
    private ModItems() {
    }
}
