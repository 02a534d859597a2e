// Plain stand-in for the host mod qouteall.imm_ptl.core.portal.shape.RectangularPortalShape: only what this project calls.
package qouteall.imm_ptl.core.portal.shape;

/** A portal aperture that is the full rectangle of the portal's width and height. */
public class RectangularPortalShape {
}
