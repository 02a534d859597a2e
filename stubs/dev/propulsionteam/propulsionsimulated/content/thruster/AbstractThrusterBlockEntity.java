// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

public interface AbstractThrusterBlockEntity {
    public static class ControlMode {}
}
