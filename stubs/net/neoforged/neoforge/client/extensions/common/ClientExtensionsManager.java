// Plain stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.fluids.FluidType;

/** The client extensions registered for each item and fluid type. */
public final class ClientExtensionsManager {
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new HashMap<>();

    private ClientExtensionsManager() {}
}
