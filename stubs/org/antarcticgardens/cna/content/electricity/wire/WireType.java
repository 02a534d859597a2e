// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.wire.WireType: only what this project calls.
package org.antarcticgardens.cna.content.electricity.wire;

import net.minecraft.resources.ResourceLocation;

/** A kind of wire and the texture it is drawn with. */
public enum WireType {
    COPPER("copper"), ELECTRUM("electrum");

    private final ResourceLocation textureLocation;

    WireType(String name) { textureLocation = ResourceLocation.fromNamespaceAndPath("createaddition", "textures/block/connector/" + name + "_wire.png"); }

    public ResourceLocation getTextureLocation() { return textureLocation; }
}
