// Plain stand-in for the host mod dev.simulated_team.simulated.util.click_interactions.InteractCallback: only what this project calls.
package dev.simulated_team.simulated.util.click_interactions;

import net.minecraft.client.KeyMapping;

/** A handler of the client's use presses. */
@FunctionalInterface
public interface InteractCallback {
    /** A press: a mouse button or a key, by GLFW code. */
    record Input(boolean mouse, int key) {}
    /** What the handler did with it. */
    enum Result {
        PASS, CONSUME;

        public boolean consumed() { return this == CONSUME; }
    }

    Result onUse(int modifiers, int action, KeyMapping key);
}
