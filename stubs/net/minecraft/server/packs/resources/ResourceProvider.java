// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider: only what this project calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Where shader and other resource files are read from, by id. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);

    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(ResourceLocation id) throws IOException { return getResourceOrThrow(id).open(); }

    default BufferedReader openAsReader(ResourceLocation id) throws IOException {
        return new BufferedReader(new InputStreamReader(open(id), StandardCharsets.UTF_8));
    }
}
