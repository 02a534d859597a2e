// Plain stand-in for the host mod net.createmod.ponder.foundation.PonderIndex: only what this project calls.
package net.createmod.ponder.foundation;

public class PonderIndex {
}
