// Plain stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: only what this project calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
