// Plain stand-in for the host mod gravitychanger.util.RotationUtil: only what this project calls.
package gravitychanger.util;

public class RotationUtil {
}
