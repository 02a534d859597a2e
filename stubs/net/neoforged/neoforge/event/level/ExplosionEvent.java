// Plain stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {}
}
