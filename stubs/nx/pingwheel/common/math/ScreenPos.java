// Plain stand-in for the host mod nx.pingwheel.common.math.ScreenPos: only what this project calls.
package nx.pingwheel.common.math;

/** A point on the screen in GUI pixels, with its clip depth. */
public record ScreenPos(float x, float y, float depth) {
}
