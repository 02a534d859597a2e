// Plain stand-in for the host mod mezz.jei.api.gui.handlers.IGlobalGuiHandler: only what this project calls.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.renderer.Rect2i;

import java.util.Collection;
import java.util.List;

/** Tells JEI the screen areas to keep clear on every screen. */
public interface IGlobalGuiHandler {
    default Collection<Rect2i> getGuiExtraAreas() { return List.of(); }
}
