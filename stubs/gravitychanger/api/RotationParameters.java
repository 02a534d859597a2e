// Plain stand-in for the host mod gravitychanger.api.RotationParameters: only what this project calls.
package gravitychanger.api;

public class RotationParameters {
}
