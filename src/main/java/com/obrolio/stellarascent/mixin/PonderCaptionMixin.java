/*
 * Replaces Ponder's text-window drawing for scenes in the "stellarascent" namespace with a caption
 * box placed by PonderCaptionLayout. The head injection cancels the original draw for those scenes
 * only, so other namespaces render as before. Layout runs twice: once with zero lines to get a
 * font scale and wrap width, then again with the real wrapped line count so the box can fit the
 * text.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.PonderCaptionLayout;

import java.util.List;
import java.util.function.Supplier;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.TextWindowElement;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TextWindowElement.class, remap = false)
public abstract class PonderCaptionMixin {
	@Shadow
	Supplier<String> textGetter;

	@Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false)
	private void stellar$caption(PonderScene scene, PonderUI ui, GuiGraphics g, float partial, float alpha, CallbackInfo ci) {
		if (!scene.getNamespace().equals("stellarascent")) return;
		ci.cancel();
		// The original is already cancelled at this point, so a nearly transparent caption draws
		// nothing at all.
		if (alpha < (1f / 16f)) return;
		Font font = Minecraft.getInstance().font;
		String text = textGetter.get();
		var provisional = PonderCaptionLayout.layout(ui.width, ui.height, 0);
		double scale = provisional.fontScale();
		// Wrap width is the box width in unscaled font units minus 16 for the 8-pixel padding on
		// each side, floored at 40; for example, a 300-wide box at scale 1.5 wraps at 200 - 16 =
		// 184.
		int wrap = Math.max(40, (int)(provisional.caption().width() / scale) - 16);
		List<FormattedCharSequence> lines = font.split(Component.literal(text), wrap);
		var l = PonderCaptionLayout.layout(ui.width, ui.height, lines.size());
		// Keep wrapped captions inside the caption box rather than clipping lines after scaling.
		scale = Math.min(scale, (l.caption().height() - 12.0 * scale) / Math.max(9, lines.size() * 9));
		g.pose().pushPose();
		g.pose().translate(l.caption().x(), l.caption().y(), 500);
		g.pose().scale((float) scale, (float) scale, 1.0f);
		// Each line is 9 units high, plus 16 for padding, which matches the first line's y offset
		// of 8.
		int w = (int)(l.caption().width() / scale), h = lines.size() * 9 + 16;
		// Alpha scales only the top colour byte; alpha 0.5 gives a fill alpha of (int)(0xEE * 0.5)
		// = 0x77.
		g.fill(0, 0, w, h, ((int)(0xEE * alpha) << 24) | 0x071720);
		g.renderOutline(0, 0, w, h, ((int)(0xFF * alpha) << 24) | 0x83CBD9);
		int y = 8;
		for (FormattedCharSequence line : lines) {
			g.drawString(font, line, 8, y, ((int)(0xFF * alpha) << 24) | 0xEDF9FF, false);
			y += 9;
		}
		g.pose().popPose();
	}
}
