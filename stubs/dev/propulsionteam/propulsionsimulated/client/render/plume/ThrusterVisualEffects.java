// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.ThrusterVisualEffects: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

public class ThrusterVisualEffects {
    public static class Preset {}
}
