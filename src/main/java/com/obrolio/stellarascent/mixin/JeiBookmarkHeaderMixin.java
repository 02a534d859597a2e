/*
 * Keeps JEI's bookmark overlay below a header whose bottom edge InventoryMenuButtons.jeiLeftTop
 * reports for the open screen, where zero means there is no header; both hooks act inside
 * updateBounds.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.InventoryMenuButtons;

import java.util.Set;
import java.util.stream.Collectors;

import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "mezz.jei.gui.overlay.bookmarks.BookmarkOverlay", remap = false)
public abstract class JeiBookmarkHeaderMixin {
	@ModifyArg(method = "updateBounds",
			at = @At(value = "INVOKE", target = "Lmezz/jei/gui/overlay/bookmarks/BookmarkOverlayLayout;"
					+ "calculateDisplayArea(Lmezz/jei/api/gui/handlers/IGuiProperties;Ljava/util/Set;)"
					+ "Lmezz/jei/common/util/ImmutableRect2i;"), index = 1, require = 0)
	private Set<ImmutableRect2i> stellar$excludeHeaderFromWidth(Set<ImmutableRect2i> exclusions) {
		int headerBottom = InventoryMenuButtons.jeiLeftTop(
				Minecraft.getInstance().screen);
		// With a header, exclusion areas ending at or above its bottom are dropped so they stop
		// narrowing the width; areas reaching below it are kept.
		if (headerBottom == 0) return exclusions;
		return exclusions.stream()
				.filter(area -> area.y() + area.height() > headerBottom)
				.collect(Collectors.toSet());
	}

	@ModifyVariable(method = "updateBounds",
			at = @At("STORE"), ordinal = 0)
	private ImmutableRect2i stellar$belowShortcuts(ImmutableRect2i area) {
		int headerBottom = InventoryMenuButtons.jeiLeftTop(
				Minecraft.getInstance().screen);
		if (headerBottom <= area.y()) return area;
		// The crop is capped at the area's height: with y 10 and height 100, a header bottom of 30
		// crops 20, while 200 crops only 100.
		return area.cropTop(Math.min(area.height(), headerBottom - area.y()));
	}
}
