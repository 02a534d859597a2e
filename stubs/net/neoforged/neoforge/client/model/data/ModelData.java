// Plain stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelData: only what this project calls.
package net.neoforged.neoforge.client.model.data;

/** Extra data a block entity hands to its model; this host's models take none. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
