// Plain stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: only what this project calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Game folders, under the working directory of this host. */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return Path.of("").toAbsolutePath().resolve(relative); }
}
