// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.PlaySoundEvent: only what this project calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
