// Plain stand-in for NeoForge's net.neoforged.fml.loading.moddiscovery.ModFileInfo: only what this project calls.
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
}
