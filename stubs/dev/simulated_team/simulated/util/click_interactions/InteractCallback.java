// Plain stand-in for the host mod dev.simulated_team.simulated.util.click_interactions.InteractCallback: only what this project calls.
package dev.simulated_team.simulated.util.click_interactions;

import net.minecraft.client.KeyMapping;

public interface InteractCallback {
    Result onUse(int modifiers, int action, KeyMapping key);

    public static interface Input {}
    public static class Result {
        public static final Result PASS = new Result(false), CONSUME = new Result(true);
        private final boolean consumed;
        public Result(boolean consumed) { this.consumed = consumed; }
        public boolean consumed() { return consumed; }
    }
}
