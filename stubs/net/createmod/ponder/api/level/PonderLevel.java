// Plain stand-in for the host mod net.createmod.ponder.api.level.PonderLevel: only what this project calls.
package net.createmod.ponder.api.level;

public class PonderLevel {
}
