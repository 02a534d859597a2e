// Plain stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelDataManager: only what this project calls.
package net.neoforged.neoforge.client.model.data;

public class ModelDataManager {
}
