/*
 * Registers one creative tab in the stellarascent namespace that lists the mod's own items.
 * register() must be called with the mod event bus for the tab to be registered at all.
 */
package com.obrolio.stellarascent.world;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "stellarascent");

    /**
     * Contents are computed from the item registry when the tab is built: items whose id namespace
     * is stellarascent, minus gas_pump and space_tether, sorted alphabetically by id path so tab
     * order does not depend on registration order. The icon is the alien scanner's default stack.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> STELLAR_ASCENT =
            TABS.register("stellar_ascent", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.stellarascent"))
                    .icon(() -> ModItems.ALIEN_SCANNER.get().getDefaultInstance())
                    .displayItems((parameters, output) -> BuiltInRegistries.ITEM.entrySet().stream()
                            .filter(entry -> entry.getKey().location().getNamespace().equals("stellarascent"))
                            .filter(entry -> !Set.of("gas_pump", "space_tether")
                                    .contains(entry.getKey().location().getPath()))
                            .sorted(Comparator.comparing(entry -> entry.getKey().location().getPath()))
                            .map(Map.Entry::getValue)
                            .forEach(output::accept))
                    .build());

    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }

    private ModCreativeTabs() {
    }
}
