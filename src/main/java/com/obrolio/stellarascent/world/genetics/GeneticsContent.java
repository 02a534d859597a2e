/*
 * Holds the deferred registers for this package's blocks, items, block entity types and menus
 * under the "stellarascent" namespace. register(bus) adds the remaining items, attaches all four
 * registers to the mod bus, and hooks up the energy capability and the creative tab listener. It
 * must be called once on the mod event bus, because none of the entries exist until that happens.
 */
package com.obrolio.stellarascent.world.genetics;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GeneticsContent {
    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("stellarascent");
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("stellarascent");
    static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "stellarascent");
    static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "stellarascent");
    /**
     * The five lab machines share the LabBlock class and differ only by the integer passed in, 0
     * to 4.
     */
    public static final DeferredBlock<LabBlock> PCR = BLOCKS.register("pcr_machine", () -> new LabBlock(0));
    public static final DeferredBlock<LabBlock> HYBRIDISER = BLOCKS.register("hybridiser", () -> new LabBlock(1));
    public static final DeferredBlock<LabBlock> WORKTOP = BLOCKS.register("lab_worktop", () -> new LabBlock(2));
    public static final DeferredBlock<LabBlock> THAWER = BLOCKS.register("thawing_block", () -> new LabBlock(3));
    public static final DeferredBlock<LabBlock> MICROSCOPE = BLOCKS.register("microscope", () -> new LabBlock(4));
    public static final DeferredBlock<FrozenBlock> FROZEN = BLOCKS.register("frozen_specimen", FrozenBlock::new);
    /**
     * build(null) supplies no data-fixer type for the frozen specimen block entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FrozenSpecimen>> FROZEN_ENTITY = ENTITIES.register("frozen_specimen", () -> BlockEntityType.Builder.of(FrozenSpecimen::new, FROZEN.get()).build(null));
    public static final DeferredItem<DnaItem> DNA = ITEMS.register("dna_sample", () -> new DnaItem(DnaItem.DNA));
    public static final DeferredItem<DnaItem> EGG = ITEMS.register("dna_egg", () -> new DnaItem(DnaItem.EGG));
    public static final DeferredItem<DnaItem> SEED = ITEMS.register("dna_seed", () -> new DnaItem(DnaItem.SEED));
    public static final DeferredItem<DnaExtractor> EXTRACTOR = ITEMS.register("dna_extractor", DnaExtractor::new);
    /**
     * A single block entity type, LabMachine, is valid on all five lab blocks, so every machine
     * shares one implementation.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LabMachine>> MACHINE = ENTITIES.register("lab_machine", () -> BlockEntityType.Builder.of(LabMachine::new, PCR.get(), HYBRIDISER.get(), WORKTOP.get(), THAWER.get(), MICROSCOPE.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<LabMenu>> MENU = MENUS.register("lab_machine", () -> new MenuType<>(LabMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final DeferredHolder<MenuType<?>, MenuType<MicroscopeMenu>> MICROSCOPE_MENU =
        MENUS.register("microscope", () -> new MenuType<>(MicroscopeMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static void register(IEventBus bus) {
        // Energy queries on any lab machine are answered by its powerInput for the queried side.
        bus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
            Capabilities.EnergyStorage.BLOCK, MACHINE.get(), (be, side) -> be.powerInput(side)));
        // Each lab block gets a BlockItem registered under the block's own path. The extra tooltip
        // line is added only for the PCR machine and the thawing block; for example, the PCR item
        // uses the key "block.stellarascent.pcr_machine.help".
        for (var b : List.of(PCR, HYBRIDISER, WORKTOP, THAWER, MICROSCOPE)) ITEMS.register(b.getId().getPath(), () -> new BlockItem(b.get(), new Item.Properties()) {
            @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> text, TooltipFlag flag) {
                if (b == PCR || b == THAWER) text.add(Component.translatable("block.stellarascent." + b.getId().getPath() + ".help"));
            }
        });
        // The frozen specimen item is registered here with FrozenItem, whose constructor resolves
        // the already-declared block.
        ITEMS.register("frozen_specimen", FrozenItem::new);
        // The item entries above are added before the registers are attached, so they are included
        // in the same registration pass.
        BLOCKS.register(bus); ITEMS.register(bus); ENTITIES.register(bus); MENUS.register(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // Only the extractor and the five machines go into the tools tab; samples, eggs, seeds
            // and frozen specimens are left out.
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
                event.accept(EXTRACTOR);
                event.accept(PCR); event.accept(HYBRIDISER); event.accept(WORKTOP); event.accept(THAWER); event.accept(MICROSCOPE);
            }
        });
    } private GeneticsContent() {}
}
