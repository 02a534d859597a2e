// Plain stand-in for NeoForge's net.neoforged.fml.common.EventBusSubscriber: only what this project calls.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
    public static class Bus {}
}
