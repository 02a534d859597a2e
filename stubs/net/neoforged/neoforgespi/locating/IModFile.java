// Plain stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile: only what this project calls.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** A mod file, read as the directory or jar root that holds its classes and resources. */
public interface IModFile {
    Path getRoot();

    default Path findResource(String... path) { return getRoot().resolve(String.join("/", path)); }
}
