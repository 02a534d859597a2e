// Plain stand-in for the host mod mezz.jei.api.IModPlugin: only what this project calls.
package mezz.jei.api;

public interface IModPlugin {
}
