// Plain stand-in for the host mod qouteall.imm_ptl.core.render.context_management.PortalRendering: only what this project reaches.
package qouteall.imm_ptl.core.render.context_management;

import qouteall.imm_ptl.core.portal.Portal;

/** Which portal the portal mod is drawing the view through right now; this host draws none, so none is. */
public final class PortalRendering {
    private static Portal renderingPortal;

    private PortalRendering() {}

    /**
     * Always false in this stub, unlike the portal mod while drawing through portals.
     */
    public static boolean isRendering() { return renderingPortal != null; }

    public static Portal getRenderingPortal() { return renderingPortal; }
}
