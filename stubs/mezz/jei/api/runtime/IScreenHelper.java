// Plain stand-in for the host mod mezz.jei.api.runtime.IScreenHelper: only what this project calls.
package mezz.jei.api.runtime;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

import java.util.stream.Stream;

/** Screen areas JEI keeps clear. */
public interface IScreenHelper {
    Stream<Rect2i> getGuiExclusionAreas(Screen screen);
}
