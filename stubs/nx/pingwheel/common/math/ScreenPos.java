// Plain stand-in for the host mod nx.pingwheel.common.math.ScreenPos: only what this project calls.
package nx.pingwheel.common.math;

public class ScreenPos {
}
