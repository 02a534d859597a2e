// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ModelEvent {
    public static class ModifyBakingResult {}
    public static class RegisterAdditional {}
}
