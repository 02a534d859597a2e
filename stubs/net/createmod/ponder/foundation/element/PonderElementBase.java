// Plain stand-in for the host mod net.createmod.ponder.foundation.element.PonderElementBase: only what this project calls.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.foundation.PonderScene;

/** An element that can be hidden and ticks with its scene. */
public abstract class PonderElementBase implements PonderElement {
    protected boolean visible = true;

    public void tick(PonderScene scene) {}
    @Override public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
