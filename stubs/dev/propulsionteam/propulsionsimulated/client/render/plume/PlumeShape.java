// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.PlumeShape: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

public enum PlumeShape {
    CHEMICAL, ION_FULL
}
