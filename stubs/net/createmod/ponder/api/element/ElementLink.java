// Plain stand-in for the host mod net.createmod.ponder.api.element.ElementLink: only what this project calls.
package net.createmod.ponder.api.element;

import java.util.UUID;

/** A handle to an element that a later instruction will find in the scene. */
public class ElementLink<T extends PonderElement> {
    private final Class<T> type;
    private final UUID id = UUID.randomUUID();

    public ElementLink(Class<T> type) { this.type = type; }

    public Class<T> getType() { return type; }
    public UUID getId() { return id; }
}
