// Plain stand-in for the host mod foundry.veil.api.compat.IrisCompat: only what this project calls.
package foundry.veil.api.compat;

/** Veil's view of the Iris shader mod; Iris is not present here, so there is no instance and nothing is loaded. */
public interface IrisCompat {
    IrisCompat INSTANCE = null;

    static boolean isLoaded() { return INSTANCE != null; }
    boolean areShadersLoaded();
}
