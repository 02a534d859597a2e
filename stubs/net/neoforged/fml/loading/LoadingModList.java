// Plain stand-in for NeoForge's net.neoforged.fml.loading.LoadingModList: only what this project calls.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/** The mod files found before loading, by mod id; null for a mod that is not present. */
public class LoadingModList {
    private final Map<String, ModFileInfo> files = new HashMap<>();

    public void add(String modId, ModFileInfo file) { files.put(modId, file); }

    public ModFileInfo getModFileById(String modId) { return files.get(modId); }

    public List<ModFileInfo> getModFiles() { return new ArrayList<>(files.values()); }
}
