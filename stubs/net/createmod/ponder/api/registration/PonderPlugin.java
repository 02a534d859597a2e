// Plain stand-in for the host mod net.createmod.ponder.api.registration.PonderPlugin: only what this project calls.
package net.createmod.ponder.api.registration;

public interface PonderPlugin {
}
