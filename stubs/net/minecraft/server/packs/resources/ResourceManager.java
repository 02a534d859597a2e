// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: only what this project calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resource files by id. */
public interface ResourceManager extends ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);

    default InputStream open(ResourceLocation id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }
}
