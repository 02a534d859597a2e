/*
 * Shows the team management screen, built entirely from PartyClient's state snapshot. init lays
 * out the widgets: name and create/rename, remove buttons for members, join/decline for
 * invitations, the invite field with its player picker, and leave and done. render draws the text
 * and lists using the same paging math, so the labels line up with those buttons. Each button only
 * sends a request through PartyClient; new state comes back through update, which rebuilds the
 * widgets. Mouse, scroll and key input go to the picker first so its list can claim them.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class PartyScreen extends Screen
{
    /**
     * Restored when the screen closes; it may be null when the server opened the screen with
     * nothing else showing.
     */
    private final Screen parent;
    /**
     * page and invitePage are fields, so they survive widget rebuilds; init clamps them to the
     * current list sizes.
     */
    private int left, top, panelWidth, panelHeight, page, invitePage;
    private EditBox name;
    private EditBox invite;
    private PartyPlayerPicker picker;

    public PartyScreen(final Screen parent)
    {
        super(Component.literal("TEAM"));
        this.parent = parent;
    }

    public void update()
    {
        // The invite text and focus are captured before rebuildWidgets replaces the box, so a
        // state update does not wipe a half-typed name.
        final String value = invite == null ? "" : invite.getValue();
        final boolean focused = invite != null && invite.isFocused();
        rebuildWidgets();
        invite.setValue(value);
        if(focused)
            setFocused(invite);
    }

    @Override
    protected void init()
    {
        // The panel is at most 460 by 332 and keeps an 8-pixel margin on smaller windows.
        panelWidth = Math.min(460, width - 16);
        panelHeight = Math.min(332, height - 16);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        final CompoundTag state = PartyClient.state();
        final boolean member = state.hasUUID("Team");
        final boolean leader = state.getBoolean("Leader");
        name =
            new EditBox(
                font,
                left + 12,
                top + 40,
                panelWidth - 114,
                20,
                Component.literal("Team name")
            );
        name.setMaxLength(48);
        name.setValue(state.getString("Name"));
        // Non-members type a name to create a team, and leaders may rename it; other members see
        // it read-only.
        name.setEditable(!member || leader);
        addRenderableWidget(name);
        button(
            member ? "Rename" : "Create team",
            left + panelWidth - 96,
            top + 40,
            84,
            b -> PartyClient.request(member ? "rename" : "create", "", name.getValue())
        ).active = !member || leader;

        final ListTag members = state.getList("Members", Tag.TAG_COMPOUND);
        final int rowTop = top + 105;
        final int rowHeight = 20;
        // Member rows fill the space between the list top and the bottom controls. A 332-pixel
        // panel gives 131 / 20 = 6 rows, and there is always at least 1.
        final int rows = Math.max(1, (panelHeight - 201) / rowHeight);
        // With 13 members and 6 rows the last page is 12 / 6 = 2. An empty list clamps to page 0.
        page = Math.clamp(page, 0, Math.max(0, (members.size() - 1) / rows));
        for(int i = page * rows; i < Math.min(members.size(), (page + 1) * rows); i++)
        {
            final CompoundTag row = members.getCompound(i);
            final int y = rowTop + (i - page * rows) * rowHeight;
            // The leader gets a Remove button on every other member's row. The lambda captures
            // that row, so it kicks that member's Id.
            if(leader && !row.getBoolean("Leader"))
                button(
                    "Remove",
                    left + panelWidth / 2 - 65,
                    y - 3,
                    53,
                    b -> PartyClient.request("kick", row.getUUID("Id").toString(), "")
                );
        }
        if(members.size() > rows)
        {
            // Page buttons only shift the page and rebuild, and the clamp in init undoes any step
            // past either end.
            button("<", left + 12, top + panelHeight - 96, 22, b -> { page--; rebuildWidgets(); });
            button(
                ">",
                left + 38,
                top + panelHeight - 96,
                22,
                b ->
                {
                    page++;
                    rebuildWidgets();
                }
            );
        }

        final ListTag invitations = state.getList("Invitations", Tag.TAG_COMPOUND);
        // Invitation rows are 40 pixels high: the name line with Join and Decline 11 pixels below
        // it. A 332-pixel panel fits 3.
        final int inviteRows = Math.max(1, (panelHeight - 201) / 40);
        invitePage = Math.clamp(invitePage, 0, Math.max(0, (invitations.size() - 1) / inviteRows));
        for(int i = invitePage * inviteRows; i < Math.min(invitations.size(), (invitePage + 1) * inviteRows); i++)
        {
            final CompoundTag row = invitations.getCompound(i);
            final int y = rowTop + (i - invitePage * inviteRows) * 40;
            final int x = left + panelWidth / 2 + 10;
            // Joining is disabled while already in a team; declining is always allowed.
            button(
                "Join",
                x,
                y + 11,
                64,
                b -> PartyClient.request("join", row.getUUID("Id").toString(), "")
            ).active = !member;
            button(
                "Decline",
                x + 68,
                y + 11,
                64,
                b -> PartyClient.request("decline", row.getUUID("Id").toString(), "")
            );
        }
        if(invitations.size() > inviteRows)
        {
            button("<", left + panelWidth / 2 + 10, top + panelHeight - 96, 22, b -> { invitePage--; rebuildWidgets(); });
            button(">", left + panelWidth / 2 + 36, top + panelHeight - 96, 22, b -> { invitePage++; rebuildWidgets(); });
        }

        invite =
            new EditBox(
                font,
                left + 12,
                top + panelHeight - 66,
                panelWidth - 200,
                20,
                Component.literal("Player name")
            );
        invite.setMaxLength(16);
        invite.setHint(Component.literal("Online player name"));
        addRenderableWidget(invite);
        // A new picker is bound on every rebuild, because the old one points at the discarded box.
        picker = new PartyPlayerPicker(invite);
        // Inviting and leaving need membership, not leadership.
        button(
            "Invite",
            left + panelWidth - 180,
            top + panelHeight - 66,
            76,
            b -> PartyClient.request("invite", "", invite.getValue())
        ).active = member;
        button(
            "Leave team",
            left + panelWidth - 96,
            top + panelHeight - 66,
            84,
            b -> PartyClient.request("leave", "", "")
        ).active = member;
        button(
            "Done",
            left + panelWidth - 96,
            top + panelHeight - 30,
            84,
            b -> onClose()
        );
    }

    private Button button(
        final String text,
        final int x,
        final int y,
        final int w,
        final Button.OnPress press
    )
    {
        return addRenderableWidget(
            Button.builder(Component.literal(text), press)
                .bounds(x, y, w, 20)
                .build()
        );
    }

    @Override
    public void render(
        final GuiGraphics g,
        final int mouseX,
        final int mouseY,
        final float partial
    )
    {
        // Draws the panel and text first, then every renderable child, with the picker last so its
        // list covers everything else.
        renderBackground(g, mouseX, mouseY, partial);
        g.fill(left, top, left + panelWidth, top + panelHeight, 0xF50A202C);
        g.renderOutline(left, top, panelWidth, panelHeight, 0xFF59B9C7);
        // Takes a fresh copy every frame, so the text follows new state even before widgets are
        // rebuilt.
        final CompoundTag state = PartyClient.state();
        g.drawString(
            font,
            state.hasUUID("Team")
                ? "TEAM: "
                    + font.plainSubstrByWidth(state.getString("Name"), panelWidth - 65)
                : "CREATE OR JOIN A TEAM",
            left + 12,
            top + 12,
            0xFF86F7E8,
            false
        );
        g.drawString(
            font,
            "Discoveries: "
                + state.getInt("Discoveries")
                + "   Unlocked cores: "
                + state.getInt("Cores"),
            left + 12,
            top + 27,
            0xFF9BBEC6,
            false
        );
        g.drawString(font, "Members", left + 12, top + 88, 0xFF86F7E8, false);
        g.drawString(
            font,
            "Invitations",
            left + panelWidth / 2 + 10,
            top + 88,
            0xFF86F7E8,
            false
        );
        // Must match the row math in init, or names and faces drift away from their Remove
        // buttons.
        final int rows = Math.max(1, (panelHeight - 201) / 20);
        final ListTag members = state.getList("Members", Tag.TAG_COMPOUND);
        for(int i = page * rows; i < Math.min(members.size(), (page + 1) * rows); i++)
        {
            final CompoundTag r = members.getCompound(i);
            final int y = top + 105 + (i - page * rows) * 20;
            PartyPlayerPicker.head(g, PartyPlayerPicker.profile(r), left + 12, y - 3, 14);
            // A star marks the leader, and members not online get an "(offline)" suffix.
            final String label =
                (r.getBoolean("Leader") ? "★ " : "")
                    + r.getString("Name")
                    + (r.getBoolean("Online") ? "" : " (offline)");
            g.drawString(
                font,
                font.plainSubstrByWidth(label, panelWidth / 2 - 100),
                left + 30,
                y,
                0xFFD5E7EB,
                false
            );
        }
        if(members.isEmpty())
            g.drawString(font, "Playing solo", left + 12, top + 105, 0xFF9BBEC6, false);

        final int inviteRows = Math.max(1, (panelHeight - 201) / 40);
        final ListTag invitations = state.getList("Invitations", Tag.TAG_COMPOUND);
        // Names are drawn at the top of each 40-pixel slot, above the buttons placed 11 pixels
        // lower in init.
        for(int i = invitePage * inviteRows; i < Math.min(invitations.size(), (invitePage + 1) * inviteRows); i++)
            g.drawString(
                font,
                font.plainSubstrByWidth(
                    invitations.getCompound(i).getString("Name"),
                    panelWidth / 2 - 24
                ),
                left + panelWidth / 2 + 10,
                top + 105 + (i - invitePage * inviteRows) * 40,
                0xFFD5E7EB,
                false
            );
        if(invitations.isEmpty())
            g.drawString(
                font,
                "No invitations",
                left + panelWidth / 2 + 10,
                top + 105,
                0xFF9BBEC6,
                false
            );
        String message = state.getString("Message");
        // A blank server message falls back to a fixed hint about progress.
        if(message.isBlank())
            message = "Joining merges progress. Leaving keeps it.";
        g.drawString(
            font,
            font.plainSubstrByWidth(message, panelWidth - 120),
            left + 12,
            top + panelHeight - 23,
            0xFF9BBEC6,
            false
        );
        for(final GuiEventListener child : children())
            if(child instanceof Renderable r)
                r.render(g, mouseX, mouseY, partial);
        picker.render(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(
        final double x,
        final double y,
        final int button
    )
    {
        // A click consumed by the picker never reaches the other widgets.
        return picker.click(x, y, button) || super.mouseClicked(x, y, button);
    }
    @Override
    public boolean mouseScrolled(
        final double x,
        final double y,
        final double horizontal,
        final double vertical
    )
    {
        return picker.scroll(x, y, vertical)
            || super.mouseScrolled(x, y, horizontal, vertical);
    }
    @Override
    public boolean keyPressed(
        final int key,
        final int scan,
        final int modifiers
    )
    {
        // The picker sees keys first, so Escape closes the suggestion list before it could close
        // the screen.
        return picker.key(key) || super.keyPressed(key, scan, modifiers);
    }
    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    @Override
    public void onClose()
    {
        // Returns to the parent; a null parent closes the screen and goes back to the game.
        minecraft.setScreen(parent);
    }
}
