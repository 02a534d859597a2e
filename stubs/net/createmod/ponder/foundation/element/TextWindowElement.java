// Plain stand-in for the host mod net.createmod.ponder.foundation.element.TextWindowElement: only what this project calls.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.element.PonderOverlayElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;

import java.util.function.Supplier;

/** A caption in a scene; drawing does nothing here. */
public class TextWindowElement extends PonderElementBase implements PonderOverlayElement {
    /** The caption's text, read when it is shown. */
    Supplier<String> textGetter;

    public TextWindowElement(String text) { this.textGetter = () -> text; }

    /** Caption text and the point it refers to. */
    public static class Builder {
        private String text = "";
        private net.minecraft.world.phys.Vec3 target;

        public Builder text(String text) { this.text = text; return this; }
        public Builder pointAt(net.minecraft.world.phys.Vec3 target) { this.target = target; return this; }
        public Builder placeNearTarget() { return this; }
        /**
         * The target is dropped and placeNearTarget does nothing; Ponder draws the caption near
         * that point.
         */
        public TextWindowElement build() { return new TextWindowElement(text); }
    }

    @Override protected void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float alpha) {}
}
