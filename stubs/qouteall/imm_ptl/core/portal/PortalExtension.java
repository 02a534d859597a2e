// Plain stand-in for the host mod qouteall.imm_ptl.core.portal.PortalExtension: only what this project calls.
package qouteall.imm_ptl.core.portal;

import java.util.UUID;

/** Extra state of one portal: its reverse portal and whether it moves with its cluster. */
public class PortalExtension {
    public UUID reversePortalId;
    public boolean bindCluster;

    public static PortalExtension get(Portal portal) { return portal.extension; }
}
