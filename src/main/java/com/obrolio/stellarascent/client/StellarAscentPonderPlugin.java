/*
 * Puts the mod's components into Ponder on the client. A static client-setup listener adds a new
 * instance to `PonderIndex`, and Ponder then calls back into `registerScenes` and `registerTags`.
 * Scenes are bound three ways: to plain string ids directly, to blocks through the block registry
 * key, and to items through the item registry key. The storyboard methods come from
 * `PonderEquipment` and `PonderWorkshop`, and every scene passes the same "instruments" schematic
 * name. Tags are declared first and then filled with blocks, items or plain ids, so each tag id
 * used later must match one declared at the top of `registerTags`.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.starforge.StarforgeContent;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/// Client-only Ponder wiring: binds each block, item or component id to its storyboard and
/// registers the laboratory, life support and instrument tags.
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StellarAscentPonderPlugin implements PonderPlugin {

    /**
     * Private, so the only instance is the one `clientSetup` creates and hands to Ponder.
     */
    private StellarAscentPonderPlugin() {}

    /// Registers the Ponder plugin once client setup runs, inside `enqueueWork(...)`.
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // `enqueueWork` defers the call until after the parallel setup phase and runs it on the
        // main thread, so `PonderIndex` is not touched from a mod-loading worker thread.
        event.enqueueWork(() -> PonderIndex.addPlugin(new StellarAscentPonderPlugin()));
    }

    /**
     * The mod id returned here matches the "stellarascent" namespace written into every id and tag
     * in this class and in the event subscriber annotation.
     */
    @Override
    public String getModId() {
        return "stellarascent";
    }

    /**
     * `addStoryBoard` returns the same builder, so chaining it attaches more than one scene to one
     * component; the order of the chain is the order the scenes are added.
     */
    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Components addressed by their plain ids.
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "pocket_speedometer"))
                .addStoryBoard("instruments", PonderEquipment::pocket);
        // These ids are built from strings rather than taken from registry objects, so each one
        // must exactly match a registered name to be reached. The same 18 ids are assigned to tags
        // at the end of `registerTags`.
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "oxygen_sensor"))
                .addStoryBoard("instruments", PonderEquipment::oxygenSensor);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "solar_panel"))
                .addStoryBoard("instruments", PonderEquipment::solar);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "artificial_gravity_manipulator"))
                .addStoryBoard("instruments", PonderEquipment::gravity);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "gravimeter"))
                .addStoryBoard("instruments", PonderEquipment::gravimeter);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "microscope"))
                .addStoryBoard("instruments", PonderEquipment::microscope);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "thawing_block"))
                .addStoryBoard("instruments", PonderEquipment::thaw);

        // Laboratory machines; `registerTags` places all six of these ids in the "laboratory" tag.
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "lab_worktop"))
                .addStoryBoard("instruments", PonderEquipment::worktop);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "hybridiser"))
                .addStoryBoard("instruments", PonderEquipment::hybridiser);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "pcr_machine"))
                .addStoryBoard("instruments", PonderEquipment::pcr);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "dna_extractor"))
                .addStoryBoard("instruments", PonderEquipment::extractor);

        // `registerTags` places these six ids and `oxygen_sensor` in the "life_support" tag.
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "rope_cutters"))
                .addStoryBoard("instruments", PonderEquipment::cutters);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "gas_pipe"))
                .addStoryBoard("instruments", PonderEquipment::gasPipe);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_jetpack"))
                .addStoryBoard("instruments", PonderEquipment::jetpack);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_helmet"))
                .addStoryBoard("instruments", PonderEquipment::helmet);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "pressure_pump"))
                .addStoryBoard("instruments", PonderEquipment::pump);
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "gas_tank"))
                .addStoryBoard("instruments", PonderEquipment::tank);

        // The oxygenator also goes into "life_support", which gives that tag eight plain ids in
        // all.
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("stellarascent", "oxygenator"))
                .addStoryBoard("instruments", PonderEquipment::oxygenator);

        // Registered blocks and items, keyed through their registries.
        PonderSceneRegistrationHelper<Block> blockScenes = helper.withKeyFunction(BuiltInRegistries.BLOCK::getKey);

        // `blockScenes` turns each Block into its registry key through
        // `BuiltInRegistries.BLOCK::getKey`, so the `.get()` calls here need the blocks to be
        // registered already, which is the case by client setup.
        blockScenes.forComponents(ModBlocks.FLIGHT_BRAKE.get())
                .addStoryBoard("instruments", PonderWorkshop::flightBrake);

        // Both camera blocks get their own scene plus the shared handheld scene, so the handheld
        // storyboard is reachable from either block and from `CAMERA_SSD` below.
        blockScenes.forComponents(ModBlocks.WIRELESS_CAMERA.get())
                .addStoryBoard("instruments", PonderWorkshop::camera)
                .addStoryBoard("instruments", PonderWorkshop::handheld);
        // Same shape as the wireless camera: the camera's own storyboard first, then the shared
        // handheld one.
        blockScenes.forComponents(ModBlocks.ADVANCED_CAMERA.get())
                .addStoryBoard("instruments", PonderWorkshop::advancedCamera)
                .addStoryBoard("instruments", PonderWorkshop::handheld);
        blockScenes.forComponents(ModBlocks.CAMERA_MONITOR.get())
                .addStoryBoard("instruments", PonderWorkshop::monitor);
        blockScenes.forComponents(ModBlocks.ASTRAL_FLIGHT_ASSIST.get())
                .addStoryBoard("instruments", PonderWorkshop::flightAssist);

        // Not every block with a scene here is later added to a tag; tag membership is set
        // separately in `registerTags`.
        blockScenes.forComponents(ModBlocks.REDSTONE_TIMER.get())
                .addStoryBoard("instruments", PonderWorkshop::redstoneTimer);
        blockScenes.forComponents(ModBlocks.STELLAR_BEACON.get())
                .addStoryBoard("instruments", PonderWorkshop::beacon);
        blockScenes.forComponents(ModBlocks.ANTIMATTER_BOMB.get())
                .addStoryBoard("instruments", PonderWorkshop::antimatterBomb);
        blockScenes.forComponents(ModBlocks.TRAILER.get())
                .addStoryBoard("instruments", PonderWorkshop::trailer);

        blockScenes.forComponents(ModBlocks.STELLAR_PORTAL.get())
                .addStoryBoard("instruments", PonderWorkshop::stellarPortal);
        blockScenes.forComponents(ModBlocks.SATELLITE.get())
                .addStoryBoard("instruments", PonderWorkshop::satellite);
        blockScenes.forComponents(ModBlocks.ASTEROID_SURVEYOR.get())
                .addStoryBoard("instruments", PonderWorkshop::asteroidSurveyor);

        // Works like `blockScenes`, but its keys come from the item registry, so items are
        // resolved by their item id.
        PonderSceneRegistrationHelper<Item> itemScenes = helper.withKeyFunction(BuiltInRegistries.ITEM::getKey);

        // Two components share one storyboard. The ore contributes its block item through
        // `asItem()`, so it is keyed as an item rather than a block.
        itemScenes.forComponents(ModItems.ANTIMATTER.get(), ModBlocks.ANTIMATTER_ORE.get().asItem())
                .addStoryBoard("instruments", PonderEquipment::antimatter);
        itemScenes.forComponents(StarforgeContent.STARFORGE_ITEM.get())
                .addStoryBoard("instruments", PonderEquipment::starforge);
        itemScenes.forComponents(StarforgeContent.DARK_MATTER_ITEM.get())
                .addStoryBoard("instruments", PonderEquipment::darkMatter);
        itemScenes.forComponents(ModItems.TIME_WARPER.get())
                .addStoryBoard("instruments", PonderEquipment::timeWarper);
        itemScenes.forComponents(ModItems.SPANNER.get())
                .addStoryBoard("instruments", PonderEquipment::spanner);

        itemScenes.forComponents(ModItems.ALIEN_SCANNER.get())
                .addStoryBoard("instruments", PonderWorkshop::scanner);
        itemScenes.forComponents(ModItems.TELESCOPE.get())
                .addStoryBoard("instruments", PonderWorkshop::telescope);
        itemScenes.forComponents(ModItems.DRAGON_COMPASS.get())
                .addStoryBoard("instruments", PonderWorkshop::dragonCompass);
        itemScenes.forComponents(ModItems.SPACE_SPEEDOMETER.get())
                .addStoryBoard("instruments", PonderWorkshop::speedometer);

        // `CAMERA_SSD` repeats the wireless camera's pair of storyboards, so the same two scenes
        // open from the item.
        itemScenes.forComponents(ModItems.CAMERA_SSD.get())
                .addStoryBoard("instruments", PonderWorkshop::camera)
                .addStoryBoard("instruments", PonderWorkshop::handheld);
    }

    /**
     * Tags are registered before any `addToTag` call. The later calls name the tags as
     * "stellarascent" plus the same path strings, so a path changed in one place must be changed
     * in the other.
     */
    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
        // Three indexed tags; the first item given is the tag's icon.
        helper.registerTag("laboratory")
                .title("Create: Universe Laboratory")
                .description("Extract, inspect, copy and combine DNA")
                .item(GeneticsContent.EXTRACTOR.get())
                .addToIndex().register();
        // Uses the oxygen helmet as its icon.
        helper.registerTag("life_support")
                .title("Create: Universe Life Support")
                .description("Store air, monitor cabins and prepare for spacewalks")
                .item(OxygenContent.HELMET.get())
                .addToIndex().register();
        // Three items are given here, and the first one, the telescope, serves as the icon.
        helper.registerTag("space_instruments")
                .title("Create: Universe Instruments")
                .description("Tools for piloting, observing, and monitoring a spacecraft")
                .item(ModItems.TELESCOPE.get())
                .item(ModItems.DRAGON_COMPASS.get())
                .item(ModItems.SPACE_SPEEDOMETER.get())
                .addToIndex()
                .register();

        // Block membership is keyed through the block registry, just like `blockScenes`, but the
        // list of blocks is separate from the scene list and need not match it.
        PonderTagRegistrationHelper<Block> blockTags = helper.withKeyFunction(BuiltInRegistries.BLOCK::getKey);
        blockTags.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_instruments"))
                .add(ModBlocks.FLIGHT_BRAKE.get()).add(ModBlocks.WIRELESS_CAMERA.get())
                .add(ModBlocks.ADVANCED_CAMERA.get()).add(ModBlocks.CAMERA_MONITOR.get())
                .add(ModBlocks.ASTRAL_FLIGHT_ASSIST.get()).add(ModBlocks.STELLAR_PORTAL.get())
                .add(ModBlocks.SATELLITE.get()).add(ModBlocks.STELLAR_BEACON.get())
                .add(ModBlocks.TIME_WARPER.get());
        // A second `addToTag` on the same tag adds to what is already there, so membership adds up
        // across calls rather than being replaced.
        blockTags.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_instruments"))
                .add(ModBlocks.TRAILER.get()).add(ModBlocks.ANTIMATTER_BOMB.get());

        PonderTagRegistrationHelper<Item> itemTags = helper.withKeyFunction(BuiltInRegistries.ITEM::getKey);
        // Item members are keyed by item id. Several of these names, such as `ADVANCED_CAMERA` and
        // `STELLAR_BEACON`, also appear as blocks above because the item and block are added
        // separately.
        itemTags.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_instruments"))
                .add(ModItems.ALIEN_SCANNER.get()).add(ModItems.TELESCOPE.get())
                .add(ModItems.DRAGON_COMPASS.get()).add(ModItems.SPACE_SPEEDOMETER.get())
                .add(ModItems.CAMERA_SSD.get()).add(ModItems.ASTRAL_FLIGHT_ASSIST.get())
                .add(ModItems.ADVANCED_CAMERA.get()).add(ModItems.STELLAR_BEACON.get());
        // Plain ids are added one per call. Taken together, these calls put each of the 18
        // plain-id scene components into exactly one tag: 4 in "space_instruments", 6 in
        // "laboratory" and 8 in "life_support".
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_instruments"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "pocket_speedometer"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "oxygen_sensor"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_instruments"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "solar_panel"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_instruments"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "artificial_gravity_manipulator"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_instruments"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "gravimeter"));
        // Unlike the ids around it, the first laboratory member is not one of the tag's icon
        // items; the icon is the DNA extractor item set above.
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "laboratory"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "microscope"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "laboratory"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "thawing_block"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "laboratory"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "lab_worktop"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "laboratory"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "hybridiser"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "laboratory"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "pcr_machine"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "laboratory"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "dna_extractor"));
        // From here to the end, each id goes to "life_support".
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "rope_cutters"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "gas_pipe"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_jetpack"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "space_helmet"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "pressure_pump"));
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "gas_tank"));
        // The last plain id; no plain-id component in `registerScenes` is left out of a tag.
        helper.addToTag(ResourceLocation.fromNamespaceAndPath("stellarascent", "life_support"))
                .add(ResourceLocation.fromNamespaceAndPath("stellarascent", "oxygenator"));
    }
}
