// Plain stand-in for the host mod net.createmod.ponder.foundation.PonderScene: only what this project calls.
package net.createmod.ponder.foundation;

public class PonderScene {
}
