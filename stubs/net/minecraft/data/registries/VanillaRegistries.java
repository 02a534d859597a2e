// Plain stand-in for Minecraft's net.minecraft.data.registries.VanillaRegistries: only what this project calls.
package net.minecraft.data.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;

/**
 * The game's own world-generation content. Its data is not part of this stand-in, so the lookup
 * holds the registries, empty.
 */
public final class VanillaRegistries {
    private VanillaRegistries() {}

    public static HolderLookup.Provider createLookup() {
        List<Registry<?>> registries = new ArrayList<>();
        registries.add(new MappedRegistry<>(Registries.BIOME));
        registries.add(new MappedRegistry<>(Registries.NOISE));
        registries.add(new MappedRegistry<>(Registries.NOISE_SETTINGS));
        registries.add(new MappedRegistry<>(Registries.STRUCTURE));
        registries.add(new MappedRegistry<>(Registries.STRUCTURE_SET));
        registries.add(new MappedRegistry<>(Registries.CONFIGURED_FEATURE));
        registries.add(new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST));
        registries.add(new MappedRegistry<>(Registries.DIMENSION_TYPE));
        return new RegistryAccess.ImmutableRegistryAccess(registries);
    }
}
