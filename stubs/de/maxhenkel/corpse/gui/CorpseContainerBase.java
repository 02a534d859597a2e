// Plain stand-in for the host mod de.maxhenkel.corpse.gui.CorpseContainerBase: only what this project calls.
package de.maxhenkel.corpse.gui;

public class CorpseContainerBase {
}
