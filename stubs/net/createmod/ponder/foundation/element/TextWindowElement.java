// Plain stand-in for the host mod net.createmod.ponder.foundation.element.TextWindowElement: only what this project calls.
package net.createmod.ponder.foundation.element;

public class TextWindowElement {
}
