// Plain stand-in for the host mod mezz.jei.api.registration.IGuiHandlerRegistration: only what this project calls.
package mezz.jei.api.registration;

public class IGuiHandlerRegistration {
}
