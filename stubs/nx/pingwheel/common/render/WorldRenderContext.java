// Plain stand-in for the host mod nx.pingwheel.common.render.WorldRenderContext: only what this project calls.
package nx.pingwheel.common.render;

public class WorldRenderContext {
}
