// Plain stand-in for NeoForge's net.neoforged.fml.loading.moddiscovery.ModFileInfo: only what this project calls.
package net.neoforged.fml.loading.moddiscovery;

import net.neoforged.neoforgespi.locating.IModFile;

public class ModFileInfo {
    private final IModFile file;

    public ModFileInfo(IModFile file) { this.file = file; }

    public IModFile getFile() { return file; }
}
