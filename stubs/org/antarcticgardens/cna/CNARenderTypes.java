// Plain stand-in for the host mod org.antarcticgardens.cna.CNARenderTypes: only what this project calls.
package org.antarcticgardens.cna;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class CNARenderTypes {
    /** The render type wires are drawn in: solid geometry with the wire's texture. */
    public static RenderType wire(ResourceLocation texture) { return RenderType.entitySolid(texture); }
}
