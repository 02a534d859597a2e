// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.PlumeRenderer: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

public class PlumeRenderer {
}
