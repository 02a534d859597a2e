// Plain stand-in for the host mod net.createmod.ponder.foundation.element.PonderElementBase: only what this project calls.
package net.createmod.ponder.foundation.element;

public class PonderElementBase {
}
