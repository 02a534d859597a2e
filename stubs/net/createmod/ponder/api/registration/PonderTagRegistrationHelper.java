// Plain stand-in for the host mod net.createmod.ponder.api.registration.PonderTagRegistrationHelper: only what this project calls.
package net.createmod.ponder.api.registration;

public class PonderTagRegistrationHelper<T> {
}
