/*
 * Declares the starforge's registrations under the stellarascent namespace: the block and its
 * item, the dark matter item, the block entity and menu types, the dark matter fluid type with its
 * source and flowing fluids, and two sounds. Each object is built lazily by its deferred register,
 * so holders such as ENTITY or DARK_MATTER can only be resolved after registration has run.
 * register must be called with the mod event bus to attach every register and to add listeners
 * that place items in creative tabs and expose the forge's automation handler as an item
 * capability.
 */
package com.obrolio.stellarascent.world.starforge;

import com.simibubi.create.content.fluids.VirtualFluid;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class StarforgeContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister
            .createBlocks("stellarascent");
    private static final DeferredRegister.Items ITEMS = DeferredRegister
            .createItems("stellarascent");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister
            .create(Registries.BLOCK_ENTITY_TYPE, "stellarascent");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister
            .create(Registries.MENU, "stellarascent");
    private static final DeferredRegister<Fluid> FLUIDS = DeferredRegister
            .create(Registries.FLUID, "stellarascent");
    private static final DeferredRegister<FluidType> TYPES = DeferredRegister.create(
            NeoForgeRegistries.Keys.FLUID_TYPES, "stellarascent");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            Registries.SOUND_EVENT, "stellarascent");

    public static final DeferredBlock<StarforgeBlock> STARFORGE = BLOCKS.register(
            "starforge", StarforgeBlock::new);
    /**
     * The block item is built inside its supplier, so STARFORGE is resolved only when item
     * registration runs, not when this class loads.
     */
    public static final DeferredItem<BlockItem> STARFORGE_ITEM = ITEMS.register(
            "starforge", () -> new BlockItem(STARFORGE.get(),
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)) {
                // Its tooltip is one fixed English line rather than a translation key.
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context,
                        List<Component> tooltip, TooltipFlag flag
                ) {
                    tooltip.add(Component.literal(
                            "Refines antimatter on a star's outer surface. No fuel required."));
                }
            });
    public static final DeferredItem<DarkMatterItem> DARK_MATTER_ITEM = ITEMS.register(
            "dark_matter", DarkMatterItem::new);

    /**
     * build(null) supplies no data-fixer type; the type is valid only for the starforge block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StarforgeBlockEntity>> ENTITY = ENTITIES
            .register("starforge", () -> BlockEntityType.Builder.of(
                    StarforgeBlockEntity::new, STARFORGE.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<StarforgeMenu>> MENU = MENUS
            .register("starforge",
                    () -> new MenuType<>(StarforgeMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Density and viscosity of 1200 sit above the FluidType defaults of 1000; the fluid cannot be
     * swum in, cannot drown anyone and never forms new sources.
     */
    public static final DeferredHolder<FluidType, FluidType> DARK_TYPE = TYPES
            .register("dark_matter", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("material.stellarascent.dark_matter").density(1200)
                    .viscosity(1200).canSwim(false).canDrown(false)
                    .canConvertToSource(false)));
    /**
     * Source and flowing fluids take properties that refer back to both holders; this works
     * because the holders are suppliers, dereferenced only after both are registered.
     */
    public static final DeferredHolder<Fluid, VirtualFluid> DARK_MATTER = FLUIDS
            .register("dark_matter", () -> VirtualFluid.createSource(fluidProperties()));
    public static final DeferredHolder<Fluid, VirtualFluid> FLOWING_DARK_MATTER = FLUIDS
            .register("flowing_dark_matter",
                    () -> VirtualFluid.createFlowing(fluidProperties()));

    public static final DeferredHolder<SoundEvent, SoundEvent> HUM = SOUNDS.register(
            "starforge.hum", () -> sound("starforge.hum"));
    public static final DeferredHolder<SoundEvent, SoundEvent> COMPLETE = SOUNDS
            .register("starforge.complete", () -> sound("starforge.complete"));

    /**
     * Called once per fluid, each call returning a fresh Properties that links DARK_TYPE, the
     * source and the flowing fluid.
     */
    private static BaseFlowingFluid.Properties fluidProperties() {
        return new BaseFlowingFluid.Properties(DARK_TYPE, DARK_MATTER,
                FLOWING_DARK_MATTER);
    }

    private static SoundEvent sound(String id) {
        // The event id matches its registry name under the stellarascent namespace; variable range
        // means the hearing distance grows with the volume it is played at.
        return SoundEvent.createVariableRangeEvent(
                ResourceLocation.parse("stellarascent:" + id));
    }

    public static void register(IEventBus bus) {
        // Every register must be attached here before registration fires, or get() on its holders
        // fails.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        FLUIDS.register(bus);
        TYPES.register(bus);
        SOUNDS.register(bus);

        // Starforge goes into the tools and utilities tab and dark matter into ingredients; other
        // tabs are left alone.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES)
                event.accept(STARFORGE_ITEM);
            if (event.getTabKey() == CreativeModeTabs.INGREDIENTS)
                event.accept(DARK_MATTER_ITEM);
        });

        // Every side of a starforge returns the same automation handler, since the side argument
        // is ignored.
        bus.addListener((RegisterCapabilitiesEvent event) -> event
                .registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY.get(),
                        (be, side) -> be.automation));
    }

    private StarforgeContent() {}
}
