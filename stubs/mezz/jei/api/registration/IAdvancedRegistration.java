// Plain stand-in for the host mod mezz.jei.api.registration.IAdvancedRegistration: only what this project calls.
package mezz.jei.api.registration;

public class IAdvancedRegistration {
}
