// Plain stand-in for the host mod net.createmod.ponder.foundation.ui.PonderUI: only what this project calls.
package net.createmod.ponder.foundation.ui;

public class PonderUI {
}
