// Plain stand-in for the host mod net.createmod.ponder.api.element.ElementLink: only what this project calls.
package net.createmod.ponder.api.element;

public class ElementLink<T> {
}
