// Plain stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader: only what this project calls.
package net.neoforged.fml.loading;

public class FMLLoader {
}
