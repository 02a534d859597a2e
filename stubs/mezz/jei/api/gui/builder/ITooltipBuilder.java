// Plain stand-in for the host mod mezz.jei.api.gui.builder.ITooltipBuilder: only what this project calls.
package mezz.jei.api.gui.builder;

public class ITooltipBuilder {
}
