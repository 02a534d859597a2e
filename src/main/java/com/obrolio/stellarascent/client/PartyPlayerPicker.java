/*
 * Adds a player-name suggestion list to an EditBox. It filters a roster of game profiles by the
 * typed text, sorts them by name, and draws up to five rows just above the field. The owning
 * screen forwards clicks, scrolls, key presses and rendering to it, and each of these returns true
 * only when the list used the input. Any change to the field's text reopens the list and resets
 * the scroll and highlight to the top. Two static helpers turn an NBT row into a profile and draw
 * a player's face, and PartyScreen also uses them for its member list.
 */
package com.obrolio.stellarascent.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.nbt.CompoundTag;

final class PartyPlayerPicker
{
    private final EditBox field;
    /**
     * open says whether the list is shown; offset is the index of the first visible row; selected
     * is the highlighted index in the filtered list.
     */
    private boolean open;
    private int offset;
    private int selected;
    /**
     * Called on every query, so the list reflects players joining or leaving while it is shown.
     */
    private final Supplier<List<GameProfile>> roster;
    PartyPlayerPicker(final EditBox field)
    {
        // By default uses the profiles of players in the current connection, or an empty list when
        // there is no connection.
        this(field, () ->
        {
            final ClientPacketListener c = Minecraft.getInstance().getConnection();
            return c == null ? List.of() : c.getOnlinePlayers().stream().map(p -> p.getProfile()).toList();
        });
    }
    PartyPlayerPicker(
        final EditBox field,
        final Supplier<List<GameProfile>> roster
    )
    {
        this.field = field;
        this.roster = roster;
        // Replaces any responder already on the field. Every text change reopens the list at its
        // top.
        field.setResponder(s ->
        {
            open = true;
            selected = 0;
            offset = 0;
        });
    }
    private List<GameProfile> players()
    {
        // A blank query matches every name, because every string contains the empty string.
        final String query = field.getValue().strip().toLowerCase(java.util.Locale.ROOT);
        return roster.get().stream()
            .filter(p -> p.getName().toLowerCase(java.util.Locale.ROOT).contains(query))
            .sorted(Comparator.comparing(GameProfile::getName, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }
    private int count()
    {
        // Between one and five rows. An empty match still keeps one row for the "No matching
        // players" text.
        return Math.max(1, Math.min(5, players().size()));
    }
    private int top()
    {
        // The list sits above the field with a 3-pixel gap. For example, a field at y 200 with 3
        // matches gives a top of 137 and rows up to 197.
        return field.getY() - count() * 20 - 3;
    }
    private boolean inside(final double x, final double y)
    {
        // The list only takes hits while it is open and the field has focus.
        return open && field.isFocused()
            && x >= field.getX()
            && x < field.getX() + field.getWidth()
            && y >= top()
            && y < field.getY() - 3;
    }
    boolean click(final double x, final double y, final int button)
    {
        if(button != 0)
            return false;

        if(inside(x, y))
        {
            final List<GameProfile> list = players();
            // Each row is 20 pixels high; a click 45 pixels below the top lands on row 2 past
            // offset. A click on the empty-list row is still consumed without choosing anyone.
            final int i = offset + (int)(y - top()) / 20;
            if(i < list.size())
                choose(list.get(i));
            return true;
        }
        // Clicking the field keeps the list open but returns false, so the screen still handles
        // focus and the cursor. A click anywhere else closes the list and falls through.
        if(field.isMouseOver(x, y))
        {
            open = true;
            return false;
        }
        open = false;
        return false;
    }
    boolean scroll(final double x, final double y, final double amount)
    {
        if(!inside(x, y))
            return false;

        // Scrolling up (positive amount) moves toward the start. The clamp keeps the last window
        // full: 8 matches with 5 rows allow offsets 0 to 3. The highlight jumps to the top visible
        // row.
        offset =
            Math.clamp(
                offset - (int)Math.signum(amount),
                0,
                Math.max(0, players().size() - count())
            );
        selected = offset;
        return true;
    }
    boolean key(final int key)
    {
        if(!field.isFocused())
            return false;

        // Escape is used only to close an open list, so the screen itself is not closed. With the
        // list closed, Escape reaches the screen.
        if(key == 256 && open)
        {
            open = false;
            return true;
        }
        final List<GameProfile> list = players();
        if(key == 264 || key == 265)
        {
            open = true;
            // The down and up arrows move the highlight within the list. The offset is then pulled
            // so the highlight stays visible: with 5 rows, a highlight at 6 forces the offset to
            // at least 2.
            selected = Math.clamp(selected + (key == 264 ? 1 : -1), 0, Math.max(0, list.size() - 1));
            offset = Math.clamp(offset, Math.max(0, selected - count() + 1), selected);
            return true;
        }
        if(open && (key == 257 || key == 258) && !list.isEmpty())
        {
            // Enter or Tab picks the highlighted name. Math.min guards a highlight left past the
            // end after the list shrank.
            choose(list.get(Math.min(selected, list.size() - 1)));
            return true;
        }
        return false;
    }
    private void choose(final GameProfile profile)
    {
        field.setValue(profile.getName());
        field.moveCursorToEnd(false);
        // Cleared after setValue, because setting the text fires the responder, which reopens the
        // list.
        open = false;
    }
    void render(
        final GuiGraphics g,
        final int mouseX,
        final int mouseY
    )
    {
        if(!open || !field.isFocused())
            return;

        final Minecraft mc = Minecraft.getInstance();
        final List<GameProfile> list = players();
        final int x = field.getX();
        final int y = top();
        final int w = field.getWidth();
        final int rows = count();
        // Clamped again here because the roster may have shrunk since the last scroll.
        offset = Math.clamp(offset, 0, Math.max(0, list.size() - rows));
        g.pose().pushPose();
        // Raised in depth so the list draws over widgets rendered earlier.
        g.pose().translate(0.0F, 0.0F, 300.0F);
        g.fill(x, y, x + w, y + rows * 20, 0xFF102D3A);
        g.renderOutline(x, y, w, rows * 20, 0xFF59B9C7);
        if(list.isEmpty())
            g.drawString(mc.font, "No matching players", x + 5, y + 6, 0xFF9BBEC6, false);
        for(int r = 0; r < rows && offset + r < list.size(); r++)
        {
            final int ry = y + r * 20;
            final GameProfile profile = list.get(offset + r);
            // A row is highlighted when it is the selected one or when the mouse is over it.
            if(offset + r == selected
                || mouseX >= x
                && mouseX < x + w
                && mouseY >= ry
                && mouseY < ry + 20)
                g.fill(x + 1, ry + 1, x + w - 1, ry + 19, 0xFF285064);
            head(g, profile, x + 4, ry + 3, 14);
            g.drawString(
                mc.font,
                mc.font.plainSubstrByWidth(profile.getName(), w - 29),
                x + 23,
                ry + 6,
                0xFFE1F2F5,
                false
            );
        }
        // The thumb's size and position follow the visible share of the list. For 10 matches and 5
        // rows (100 pixels) at offset 3, it spans y+30 to y+80.
        if(list.size() > rows)
            g.fill(
                x + w - 3,
                y + offset * rows * 20 / list.size(),
                x + w - 1,
                y + (offset + rows) * rows * 20 / list.size(),
                0xFF86F7E8
            );
        g.pose().popPose();
    }
    static void head(
        final GuiGraphics g,
        final GameProfile profile,
        final int x,
        final int y,
        final int size
    )
    {
        final Minecraft mc = Minecraft.getInstance();
        // Uses the connection's skin for a listed player. Otherwise the skin manager resolves one
        // from the profile, including any textures property added by profile().
        final PlayerInfo info =
            mc.getConnection() == null
                ? null
                : mc.getConnection().getPlayerInfo(profile.getId());
        final PlayerSkin skin = info == null
            ? mc.getSkinManager().getInsecureSkin(profile)
            : info.getSkin();
        PlayerFaceRenderer.draw(g, skin, x, y, size);
    }
    static GameProfile profile(final CompoundTag row)
    {
        // Reads Id and Name from the row and attaches the textures property, signed when a
        // signature is present. This lets head draw a skin for players absent from the
        // connection's list.
        final GameProfile p = new GameProfile(row.getUUID("Id"), row.getString("Name"));
        if(row.contains("SkinTexture"))
            p.getProperties()
                .put(
                    "textures",
                    row.contains("SkinSignature")
                        ? new Property(
                            "textures",
                            row.getString("SkinTexture"),
                            row.getString("SkinSignature")
                        )
                        : new Property("textures", row.getString("SkinTexture"))
                );
        return p;
    }
}
