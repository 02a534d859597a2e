// Plain stand-in for the host mod net.createmod.ponder.api.element.PonderElement: only what this project calls.
package net.createmod.ponder.api.element;

/** Something shown in a scene. */
public interface PonderElement {
    default boolean isVisible() { return true; }
}
