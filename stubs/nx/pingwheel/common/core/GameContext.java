// Plain stand-in for the host mod nx.pingwheel.common.core.GameContext: only what this project calls.
package nx.pingwheel.common.core;

public class GameContext {
}
