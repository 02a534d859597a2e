// Plain stand-in for the host mod dev.simulated_team.simulated.mixin_interface.PlayerTypewriterExtension: only what this project calls.
package dev.simulated_team.simulated.mixin_interface;

public class PlayerTypewriterExtension {
}
