/*
 * Computes the screen rectangles of the team and research buttons on inventory screens and the top
 * offset JEI keeps clear below them.
 */
package com.obrolio.stellarascent.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;

/** Shared visual policy for the player-inventory companion buttons in vanilla and JEI GUIs. */
public final class InventoryMenuButtons {
    /** Screen areas covered by the team and research buttons. */
    public static List<Rect2i> exclusions(Screen screen) {
        // Leaves out any null area and returns an unmodifiable copy.
        if (screen == null) return List.of();
        ArrayList<Rect2i> areas = new ArrayList<>();
        Rect2i team = PartyClient.inventoryArea(screen), research = ResearchClient.inventoryArea(screen);
        if (team != null) areas.add(team);
        if (research != null) areas.add(research);
        return List.copyOf(areas);
    }

    public static int jeiLeftTop(Screen screen) {
        if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) return 0;
        Rect2i team = bounds(screen, false), research = bounds(screen, true);
        // Six pixels under the lower button: 30 on the survival inventory, 54 in creative; other
        // screens get 0.
        return Math.max(team.getY() + team.getHeight(), research.getY() + research.getHeight()) + 6;
    }

    static Rect2i bounds(Screen screen, boolean research) {
        // Creative stacks the buttons at y 4 and 28, each half the space beside the 195-pixel
        // panel minus 8, clamped to 1..160; width 427 gives 108.
        if (screen instanceof CreativeModeInventoryScreen) return new Rect2i(4, research ? 28 : 4,
                Math.max(1, Math.min(160, (screen.width - 195) / 2 - 8)), 20);
        // Elsewhere both share a row at y 4: team gets up to half the room, research the rest up
        // to 160. Width 320 gives team 150 at x 4 and research 158 at x 158.
        int room = Math.max(2, screen.width - 8), gap = Math.min(4, Math.max(0, room - 2));
        int team = Math.max(1, Math.min(150, (room - gap) / 2)), width = research
                ? Math.max(1, Math.min(160, room - gap - team)) : team;
        return new Rect2i(research ? 4 + team + gap : 4, 4, width, 20);
    }

    private InventoryMenuButtons() {}
}
