/*
 * Runs a party feature self-check in two halves. server() drives the real party and progress
 * services with two fake players and throws on the first broken expectation. client() is polled
 * once per frame and steps through the inventory team button, the party screen at several window
 * sizes, the player picker and a screenshot, returning true once done. Both halves report success
 * through the mod logger, and every failed check raises an IllegalStateException through require.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.party.PartyData;
import com.obrolio.stellarascent.world.party.PartyService;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

final class PartyValidation {
    /**
     * Counts calls to client(), raised by one in the first condition of each call, so the later
     * checks fire on the 5th, 10th, 15th and 20th call and the run ends on the 26th.
     */
    private static int frames;

    static void server(final ServerPlayer player) {
        // Resident collision checks run before any party state is created.
        TeleportPasteValidation.validateResidentCollisions(player);
        final var level = player.serverLevel();
        // Random UUIDs keep these fixture identities distinct from the real player and from
        // earlier runs.
        final FakePlayer team = FakePlayerFactory.get(
                level, new GameProfile(UUID.randomUUID(), "TeamFixture"));
        final FakePlayer solo = FakePlayerFactory.get(
                level, new GameProfile(UUID.randomUUID(), "SoloFixture"));
        final PartyData parties = PartyData.get(level);
        // Each player is passed to progress before any discovery is recorded or any core is
        // activated for it.
        PartyService.progress(player);
        PartyService.progress(team);
        PartyService.progress(solo);
        // Each player observes a different fixture id, a for the real player and b for team, so
        // later checks can tell whose record crossed over.
        DiscoveryData.get(player).observe(
                "party-fixture:a", "asteroid", "Private scan", new CompoundTag(),
                player.getUUID(), "Fixture", 1L);
        DiscoveryData.get(team).observe(
                "party-fixture:b", "asteroid", "Other scan", new CompoundTag(),
                team.getUUID(), "Fixture", 1L);
        // Core 0 is activated only for team; the next check requires that neither team's scan nor
        // its core reaches the player while both are still solo.
        parties.activate(team.getUUID(), 0);
        require(!DiscoveryData.get(player).known("party-fixture:b")
                        && !CoreNetwork.activated(player, 0),
                "solo progression leaked");
        // The player creates the crew and invites team before team joins. After the join the
        // player must see team's scan b and core 0, while solo, outside the crew, must see neither
        // the player's scan a nor core 0.
        final PartyData.Team crew = parties.create(player.getUUID(), "Flight Crew");
        parties.invite(player.getUUID(), team.getUUID());
        parties.join(team.getUUID(), crew.id());
        require(DiscoveryData.get(player).known("party-fixture:b")
                        && CoreNetwork.activated(player, 0),
                "joining did not merge scanner/core progress");
        require(!DiscoveryData.get(solo).known("party-fixture:a")
                        && !CoreNetwork.activated(solo, 0),
                "unrelated player inherited crew progression");
        // After team leaves, it must still know scan a, which it gained through the crew.
        parties.leave(team.getUUID());
        require(DiscoveryData.get(team).known("party-fixture:a"),
                "leaving erased previously earned progress");
        PartyService.sync(player, false, true, "");
        StellarAscent.LOGGER.info("PARTY PROGRESS PASSED: production scanner/core accessors isolated solo players, merged crew progress, retained it on leaving");
    }

    static boolean client(final Minecraft mc) {
        if (frames++ == 0) {
            // The first call only opens the inventory, which gives the screen frames to build
            // before the button check on the fifth call.
            mc.setScreen(new InventoryScreen(mc.player));
            return false;
        }
        // The inventory must hold a button whose label starts with Team:, after which the party
        // screen replaces it.
        if (frames == 5) {
            require(mc.screen.children().stream().anyMatch(widget ->
                            widget instanceof Button button
                                    && button.getMessage().getString().startsWith("Team:")),
                    "inventory team button missing");
            mc.setScreen(new PartyScreen(null));
        }
        if (frames == 10) {
            final var screen = mc.screen;
            // Each pair is a width and height passed to init, from 240 by 135 up to 1920 by 1080.
            // Every widget must lie fully inside the fitted viewport: a widget at x 300 with width
            // 30 ends at 330, so it fails whenever the viewport is narrower than 330.
            for (final int[] size : new int[][]{
                    {240, 135}, {320, 180}, {640, 360}, {1920, 1080}
            }) {
                screen.init(mc, size[0], size[1]);
                GuiViewport fit = GuiFit.viewport(screen);
                require(fit != null, "team menu has no fitted viewport");
                for (var child : screen.children()) {
                    if (child instanceof AbstractWidget widget) {
                        require(widget.getX() >= 0 && widget.getY() >= 0
                                        && widget.getX() + widget.getWidth() <= fit.width()
                                        && widget.getY() + widget.getHeight() <= fit.height(),
                                "team controls escaped viewport");
                    }
                }
            }
            // Brings the display back to the real window size after the forced sizes.
            mc.resizeDisplay();
        }
        if (frames == 15) {
            // The picker is tested against its own edit box and a fixed list of twelve profiles
            // named Player00 to Player11, not against the live screen.
            final net.minecraft.client.gui.components.EditBox field =
                    new net.minecraft.client.gui.components.EditBox(
                            mc.font, 10, 150, 240, 20, Component.literal("Picker fixture"));
            field.setFocused(true);
            final var names = java.util.stream.IntStream.range(0, 12)
                    .mapToObj(i -> new GameProfile(
                            UUID.randomUUID(), String.format("Player%02d", i)))
                    .toList();
            final PartyPlayerPicker picker =
                    new PartyPlayerPicker(field, () -> names);
            // Filtering ignores case: a mixed-case query must select Player09 at the given row
            // position and write its exact name back into the field.
            field.setValue("pLaYeR09");
            require(picker.click(20, 135, 0) && field.getValue().equals("Player09"),
                    "case-insensitive filtered row selection failed");
            field.setValue("");
            // With an empty query, scrolling by -1 over the list must bring Player01 under the
            // click point.
            picker.scroll(20, 60, -1);
            require(picker.click(20, 55, 0) && field.getValue().equals("Player01"),
                    "scrolling omitted server players");
            // Clicking when the query matches nothing must leave the field text unchanged.
            field.setValue("nomatch");
            picker.click(20, 135, 0);
            require(field.getValue().equals("nomatch"), "empty result overwrote query");
            field.setValue("Player11");
            // Key code 257 must report handled, with the field holding the single exact match.
            require(picker.key(257) && field.getValue().equals("Player11"),
                    "keyboard selection failed");
            // The real screen's Player name box is then focused and cleared before update runs, so
            // the refresh is exercised with a focused, empty query.
            final net.minecraft.client.gui.components.EditBox actual =
                    mc.screen.children().stream()
                            .filter(widget -> widget
                                    instanceof net.minecraft.client.gui.components.EditBox editBox
                                    && editBox.getMessage().getString().equals("Player name"))
                            .map(widget -> (net.minecraft.client.gui.components.EditBox) widget)
                            .findFirst().orElseThrow();
            mc.screen.setFocused(actual);
            actual.setValue("");
            ((PartyScreen) mc.screen).update();
            StellarAscent.LOGGER.info("PARTY PICKER PASSED: filtered mouse selection, scroll, empty results, keyboard choice and focused query refresh");
        }
        // The screenshot callback does nothing, so only the saved party-menu.png file remains.
        if (frames == 20) Screenshot.grab(
                mc.gameDirectory, "party-menu.png", mc.getMainRenderTarget(), image -> { });
        // Five calls after the screenshot, the screen is closed and true tells the caller that the
        // check is finished.
        if (frames > 25) {
            mc.setScreen(null);
            StellarAscent.LOGGER.info("PARTY UI PASSED: real inventory button and menu widgets fit small/high-scale and large windows");
            return true;
        }
        return false;
    }

    /**
     * Turns a failed expectation into an IllegalStateException that carries the message.
     */
    private static void require(final boolean ok, final String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private PartyValidation() { }
}
