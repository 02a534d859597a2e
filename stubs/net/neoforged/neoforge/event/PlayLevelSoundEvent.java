// Plain stand-in for NeoForge's net.neoforged.neoforge.event.PlayLevelSoundEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class PlayLevelSoundEvent {
    public static class AtEntity {}
    public static class AtPosition {}
}
