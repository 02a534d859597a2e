// Plain stand-in for the host mod mezz.jei.api.constants.VanillaTypes: only what this project calls.
package mezz.jei.api.constants;

public class VanillaTypes {
}
