// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.PropulsionConfig: only what this project calls.
package dev.propulsionteam.propulsionsimulated;

public class PropulsionConfig {
}
