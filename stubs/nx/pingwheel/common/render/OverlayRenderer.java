// Plain stand-in for the host mod nx.pingwheel.common.render.OverlayRenderer: only what this project calls.
package nx.pingwheel.common.render;

public class OverlayRenderer {
}
