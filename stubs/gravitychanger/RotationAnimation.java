// Plain stand-in for the host mod gravitychanger.RotationAnimation: only what this project calls.
package gravitychanger;

public class RotationAnimation {
}
