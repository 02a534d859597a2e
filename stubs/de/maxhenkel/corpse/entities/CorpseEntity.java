// Plain stand-in for the host mod de.maxhenkel.corpse.entities.CorpseEntity: only what this project calls.
package de.maxhenkel.corpse.entities;

public class CorpseEntity {
}
