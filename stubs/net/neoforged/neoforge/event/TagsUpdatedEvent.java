// Plain stand-in for NeoForge's net.neoforged.neoforge.event.TagsUpdatedEvent: only what this project calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
