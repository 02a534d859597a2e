// Plain stand-in for the host mod mezz.jei.api.registration.IGuiHandlerRegistration: only what this project calls.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGlobalGuiHandler;

public interface IGuiHandlerRegistration {
    void addGlobalGuiHandler(IGlobalGuiHandler handler);
}
