// Plain stand-in for the host mod gravitychanger.api.RotationParameters: only what this project calls.
package gravitychanger.api;

/** How a gravity change turns the entity: whether velocity and view turn with it, and over how many milliseconds. */
public record RotationParameters(boolean rotateVelocity, boolean rotateView, int rotationTimeMs) {
}
