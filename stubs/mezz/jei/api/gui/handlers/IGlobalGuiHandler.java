// Plain stand-in for the host mod mezz.jei.api.gui.handlers.IGlobalGuiHandler: only what this project calls.
package mezz.jei.api.gui.handlers;

public class IGlobalGuiHandler {
}
