/*
 * Registers the client-side pieces for the oxygen and genetics content when the mod event bus
 * fires its client startup and registration events. Item property predicates are queued onto the
 * main thread during setup, and extra models are registered before baking so they exist when the
 * pipe models are wrapped after baking. The same opaque blue tint is applied to pipe and pump
 * blocks and their items. Renderers, screens, key mappings, armor models and the air fluid's look
 * are each bound in their own handler, and the handlers share no state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.registries.DeferredBlock;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class OxygenClient {
    /**
     * Same RGB as the opaque 0xFF247BFF tints registered below, without the alpha byte.
     */
    public static final int AIR_TINT = 0x247BFF;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Item property registration goes through enqueueWork so that it runs on the main thread,
        // not in parallel with other mods' setup.
        event.enqueueWork(() -> {
            // For a player holder the value is the cooldown fraction from 0 to 1, so the model can
            // follow extraction progress; any other holder reads 0.
            ItemProperties.register(
                    GeneticsContent.EXTRACTOR.get(),
                    ResourceLocation.fromNamespaceAndPath("stellarascent", "extracting"),
                    (stack, level, entity, seed) -> entity instanceof Player player
                            ? player.getCooldowns().getCooldownPercent(stack.getItem(), 0) : 0);
            // Each lambda captures its own loop variable, so the creative check below compares
            // against the block the predicate was registered for.
            for (DeferredBlock<OxygenContent.GasBlock> block : List.of(
                    OxygenContent.TANK, OxygenContent.CREATIVE_TANK, OxygenContent.OXYGENATOR)) {
                ItemProperties.register(
                        block.get().asItem(),
                        ResourceLocation.fromNamespaceAndPath("stellarascent", "air"),
                        (stack, level, entity, seed) -> {
                            // The creative tank always renders as full, whatever its stored data
                            // says.
                            if (block == OxygenContent.CREATIVE_TANK) return 1;
                            var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
                            // Items in inventories or frames may be handed no level, so this falls
                            // back to the holder's level and then to the client level; if all are
                            // null the property is 0.
                            Level world = level != null ? level : entity != null ? entity.level() : Minecraft.getInstance().level;
                            // Parses Air.Fluid from the stored block-entity tag and scales it
                            // against 64000, so 32000 gives 0.5; absent keys give an empty tag, so
                            // the amount comes out 0.
                            return data != null && world != null ? FluidStack.parseOptional(
                                            world.registryAccess(),
                                            data.copyTag().getCompound("Air").getCompound("Fluid")).getAmount()
                                    / 64000f : 0;
                        });
            }
        });
    }

    /**
     * Standalone models must be registered before baking or they are never baked and cannot be
     * fetched later by location.
     */
    @SubscribeEvent
    public static void pumpModels(ModelEvent.RegisterAdditional event) {
        LabMachineRenderer.registerModels(event);
        OxygenatorRenderer.models(event);
        // Touches the cog partial so PressurePumpRenderer is initialised.
        PartialModel partial = PressurePumpRenderer.COG;
        event.register(ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("stellarascent", "block/pressure_pump/cog")));
    }

    @SubscribeEvent
    public static void blockColors(RegisterColorHandlersEvent.Block event) {
        // The color ignores state, level and tint index, so every tinted face of these three
        // blocks gets the same opaque blue.
        event.register((state, level, pos, index) -> 0xFF247BFF,
                OxygenContent.PIPE.get(), OxygenContent.PUMP.get(), OxygenContent.LEGACY_PUMP.get());
    }

    /**
     * Runs after baking, so each pipe state's finished model is swapped for an AirPipeModel
     * wrapper; states with no baked entry are left alone.
     */
    @SubscribeEvent
    public static void pipeModels(ModelEvent.ModifyBakingResult event) {
        for (BlockState state : OxygenContent.PIPE.get().getStateDefinition().getPossibleStates()) {
            ModelResourceLocation key = BlockModelShaper.stateToModelLocation(state);
            var original = event.getModels().get(key);
            if (original != null) event.getModels().put(key, new AirPipeModel(original));
        }
    }

    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, index) -> 0xFF247BFF, OxygenContent.PIPE.get().asItem(), OxygenContent.PUMP.get().asItem());
        // Only tint layer 0 takes the dye color, and -1 (no tint) is used when the stack has no
        // dye; every other layer stays untinted.
        event.register((stack, index) -> index == 0 ? DyedItemColor.getOrDefault(stack, -1) : -1,
                OxygenContent.HELMET.get(), OxygenContent.CREATIVE_HELMET.get(),
                OxygenContent.JETPACK.get(), OxygenContent.CREATIVE_JETPACK.get());
    }

    @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) {
        e.register(SpaceEquipmentClient.TOGGLE); e.register(SpaceEquipmentClient.DOWN);
        e.register(SpaceEquipmentHud.TOGGLE_DISPLAY);
    }
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(GeneticsContent.FROZEN_ENTITY.get(), FrozenSpecimenRenderer::new);
        e.registerBlockEntityRenderer(OxygenContent.MACHINE.get(), OxygenatorRenderer::new);
        e.registerBlockEntityRenderer(GeneticsContent.MACHINE.get(), LabMachineRenderer::new);
        e.registerBlockEntityRenderer(OxygenContent.PUMP_ENTITY.get(), PressurePumpRenderer::new);
    }
    @SubscribeEvent public static void screens(RegisterMenuScreensEvent e) {
        e.register(OxygenContent.MENU.get(), (m, i, t) -> new GasScreen(m, i, t));
        e.register(GeneticsContent.MENU.get(), (m, i, t) -> new LabScreen(m, i, t));
        e.register(GeneticsContent.MICROSCOPE_MENU.get(), (m, i, t) -> new MicroscopeScreen(m, i, t));
    }
    /**
     * Each extension holds one model instance that is reused for every entity wearing the item.
     */
    @SubscribeEvent public static void armor(RegisterClientExtensionsEvent e) {
        e.registerItem(new IClientItemExtensions() {
            private final SealedArmorModel model = new SealedArmorModel();
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                    EquipmentSlot slot, HumanoidModel<?> original) {
                // The foil flag is written onto the shared model right before it is returned, so
                // it always reflects the stack rendered last.
                model.foil = stack.hasFoil();
                return model;
            }
        }, OxygenContent.SEALED_CHESTPLATE.get());
        e.registerItem(new IClientItemExtensions() {
            private final EquipmentArmorModel helmet = new EquipmentArmorModel(true);
            private final EquipmentArmorModel pack = new EquipmentArmorModel(false);
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                    EquipmentSlot slot, HumanoidModel<?> original) {
                // The head slot gets the helmet model, and any other slot gets the pack model,
                // which is also told who is wearing it; both are tinted with the dye color or -1.
                return slot == EquipmentSlot.HEAD
                        ? helmet.creative(SpaceHelmet.infinite(stack)).tint(DyedItemColor.getOrDefault(stack, -1))
                        : pack.creative(SpaceJetpack.infinite(stack)).wearer(entity).tint(DyedItemColor.getOrDefault(stack, -1));
            }
        }, OxygenContent.JETPACK.get(), OxygenContent.CREATIVE_JETPACK.get(),
                OxygenContent.HELMET.get(), OxygenContent.CREATIVE_HELMET.get());
    }
    @SubscribeEvent public static void fluids(RegisterClientExtensionsEvent e) {
        e.registerFluidType(new IClientFluidTypeExtensions() {
            @Override public ResourceLocation getStillTexture() {
                return ResourceLocation.fromNamespaceAndPath("stellarascent", "block/specimen_ice");
            }
            @Override public ResourceLocation getFlowingTexture() { return getStillTexture(); }
            // ARGB value, so the leading 0x55 makes the air fluid mostly transparent.
            @Override public int getTintColor() { return 0x5599DDFF; }
        }, OxygenContent.AIR_TYPE.get());
    }
}
