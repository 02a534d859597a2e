/*
 * Gives access to a thruster's fault state and a hook for damage changes.
 */
package com.obrolio.stellarascent.physics;

public interface ThrusterDamage {
    ThrusterFault stellar$fault();

    void stellar$damageChanged();
}
