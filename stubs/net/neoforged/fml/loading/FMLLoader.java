// Plain stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader: only what this project calls.
package net.neoforged.fml.loading;

public class FMLLoader {
    private static final LoadingModList LOADING_MOD_LIST = new LoadingModList();

    public static LoadingModList getLoadingModList() { return LOADING_MOD_LIST; }
}
