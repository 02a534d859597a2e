// Plain stand-in for the host mod net.createmod.ponder.api.element.PonderSceneElement: only what this project calls.
package net.createmod.ponder.api.element;

public interface PonderSceneElement {
}
