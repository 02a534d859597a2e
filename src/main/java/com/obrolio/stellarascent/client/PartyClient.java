/*
 * Keeps the client's copy of the team state sent by the server, sends team actions to the server
 * as PartyRequest packets, and adds a team button to the survival and creative inventory screens.
 * The inventory hook builds the button and asks for a status update. Each incoming snapshot goes
 * through receive, which replaces the stored state, relabels the button, and then opens or
 * refreshes PartyScreen. Screens read the state only through copies from state(). Logging out
 * clears both the state and the button reference, so the next connection starts solo.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.PartyRequest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class PartyClient
{
    /**
     * Last snapshot received from the server. It is replaced as a whole in receive and logout and
     * never edited in place.
     */
    private static CompoundTag state = new CompoundTag();
    private static Button inventoryButton;

    public static CompoundTag state()
    {
        // Hands out a copy so screens reading fields every frame cannot alter the shared snapshot.
        return state.copy();
    }

    public static void request(
        final String action,
        final String target,
        final String name
    )
    {
        // Sends one action with its target and name; the callers in these files pass empty strings
        // for the parts an action does not use.
        PacketDistributor.sendToServer(new PartyRequest(action, target, name));
    }

    public static void receive(final CompoundTag nextState)
    {
        // The snapshot must be stored before the button update below, because label() reads the
        // stored state.
        state = nextState.copy();
        if(nextState.getBoolean("ResetProgress"))
            DiscoveryClient.reset();

        if(inventoryButton != null)
        {
            // The text is clipped to the button width minus 10 pixels of padding. Math.max keeps
            // the width at least 1 on very narrow buttons.
            inventoryButton.setMessage(
                Component.literal(
                    Minecraft.getInstance().font.plainSubstrByWidth(
                        label(),
                        Math.max(1, inventoryButton.getWidth() - 10)
                    )
                )
            );
            // The tooltip carries the full label, because the button text may have been cut short.
            inventoryButton.setTooltip(Tooltip.create(Component.literal(label())));
        }

        final Minecraft mc = Minecraft.getInstance();
        // If the server asks to open the screen and it is not showing, the current screen becomes
        // its parent. If the flag is set while a PartyScreen is already open, control falls
        // through to update instead.
        if(nextState.getBoolean("Open") && !(mc.screen instanceof PartyScreen))
            mc.setScreen(new PartyScreen(mc.screen));
        else if(mc.screen instanceof PartyScreen screen)
            screen.update();
    }
    private static String label()
    {
        // Having a Team UUID is what marks membership. A name longer than 18 characters keeps its
        // first 17 plus an ellipsis, so a 20-character name shows as 18 characters.
        final String raw = state.hasUUID("Team") ? state.getString("Name") : "Solo";
        return "Team: " + (raw.length() > 18 ? raw.substring(0, 17) + "…" : raw);
    }

    @SubscribeEvent
    public static void inventory(final ScreenEvent.Init.Post event)
    {
        final Screen screen = event.getScreen();
        // Only the survival and creative inventories get the button.
        if(!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen))
            return;

        final Rect2i area = InventoryMenuButtons.bounds(screen, false);
        // Init runs again on resize, so the static reference always points to the newest button.
        inventoryButton = Button.builder(
                Component.literal(
                    Minecraft.getInstance().font.plainSubstrByWidth(
                        label(),
                        Math.max(1, area.getWidth() - 10)
                    )
                ),
                b ->
                {
                    // The inventory becomes the party screen's parent, so Done returns to it. The
                    // view request then fetches fresh data.
                    Minecraft.getInstance().setScreen(new PartyScreen(screen));
                    request("view", "", "");
                }
            )
            .bounds(area.getX(), area.getY(), area.getWidth(), area.getHeight())
            .build();
        inventoryButton.setTooltip(Tooltip.create(Component.literal(label())));
        event.addListener(inventoryButton);
        // Every inventory init asks for status, so the label is refreshed when the reply reaches
        // receive.
        request("status", "", "");
    }

    static Rect2i inventoryArea(final Screen screen)
    {
        final Button b = inventoryButton;
        // Returns null when no button exists, when it is hidden, or when it belongs to a different
        // screen. Otherwise it returns the button's bounds grown by 2 pixels on every side.
        return b == null || !b.visible || !screen.children().contains(b)
            ? null
            : new Rect2i(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4);
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event)
    {
        state = new CompoundTag();
        inventoryButton = null;
    }

    private PartyClient()
    {
    }
}
