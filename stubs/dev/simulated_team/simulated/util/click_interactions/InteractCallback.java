// Plain stand-in for the host mod dev.simulated_team.simulated.util.click_interactions.InteractCallback: only what this project calls.
package dev.simulated_team.simulated.util.click_interactions;

public class InteractCallback {
    public static interface Input {}
    public static class Result {}
}
