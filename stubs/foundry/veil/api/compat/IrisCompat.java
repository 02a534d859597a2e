// Plain stand-in for the host mod foundry.veil.api.compat.IrisCompat: only what this project calls.
package foundry.veil.api.compat;

public class IrisCompat {
}
