// Plain stand-in for the host mod de.maxhenkel.corpse.corelib.death.Death: only what this project calls.
package de.maxhenkel.corpse.corelib.death;

public class Death {
}
