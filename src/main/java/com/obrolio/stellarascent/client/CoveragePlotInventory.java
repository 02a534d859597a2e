/*
 * Reports whether the coverage inventory is intact.
 */
package com.obrolio.stellarascent.client;

public interface CoveragePlotInventory {
    boolean stellarAscent$coverageInventoryIntact();
}
