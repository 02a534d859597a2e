// Plain stand-in for the host mod mezz.jei.api.gui.builder.ITooltipBuilder: only what this project calls.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.Component;

import java.util.List;

/** Lines being added to a tooltip. */
public interface ITooltipBuilder {
    void addAll(List<? extends Component> lines);
}
