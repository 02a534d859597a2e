package com.obrolio.stellarascent.physics;

/** Resets state that a copied thruster must not carry over from its original. */
public interface CopiedThruster {
    /**
     * Called on a copy so it does not keep per-instance state from the thruster it was copied
     * from.
     */
    void stellar$resetCopy();
}
