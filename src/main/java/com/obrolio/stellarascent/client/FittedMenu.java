package com.obrolio.stellarascent.client;

/** Exposes the GUI viewport fitted to this menu. */
public interface FittedMenu {
    /**
     * The prefixed name keeps this accessor apart from members of the menus that implement it.
     */
    GuiViewport stellarAscent$viewport();
}
