/*
 * Keeps the client's copy of research state sent by the server and drives the research screens and
 * item locks from it. request() sends action/id packets. receive() replaces the cached tag and
 * progress, relabels the inventory button, can open a screen, and routes the reply message. Event
 * handlers add the button to inventory screens, open research on the key, append lock lines to
 * tooltips and clear everything on logout.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ResearchReply;
import com.obrolio.stellarascent.network.ResearchRequest;
import com.obrolio.stellarascent.world.research.ResearchCatalog;
import com.obrolio.stellarascent.world.research.ResearchProgress;
import com.obrolio.stellarascent.world.research.ResearchRequirements;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client research cache, screen entry points and item lock messages. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ResearchClient {
    /**
     * Replaced wholesale on each reply and reset on logout, never edited in place here.
     */
    private static ResearchProgress progress = new ResearchProgress();
    private static CompoundTag state = new CompoundTag();
    /**
     * The most recently built inventory button; receive() relabels it, and inventoryArea() reports
     * its bounds only while it is on screen.
     */
    private static Button inventoryButton;

    public static ResearchProgress progress() { return progress; }
    /**
     * A missing key reads as false, so the empty tag after logout or before the first reply means
     * disabled.
     */
    public static boolean enabled() { return state.getBoolean("Enabled"); }
    public static boolean staffAllowed() {
        LocalPlayer p = Minecraft.getInstance().player;
        // && binds tighter than ||: creative players are always allowed, others only with research
        // enabled and the staff node unlocked.
        return p != null && (p.isCreative() || enabled() && progress.has("creative_staff"));
    }
    public static String account() { return state.getString("Account"); }

    public static void request(String action, String id) {
        PacketDistributor.sendToServer(new ResearchRequest(action, id));
    }

    public static void open(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new ResearchScreen(parent));
        // The view request follows the screen change so the reply finds the research screen open
        // and updates it.
        request("view", "");
    }

    /** Opens the detail page for a node or mission on top of the research overview. */
    public static void openPage(Screen parent, String node, String mission) {
        ResearchCatalog.Node n = ResearchCatalog.node(node);
        ResearchCatalog.Mission m = ResearchCatalog.mission(mission);
        if (n == null && m == null) return;
        // The detail page's parent is a new overview, so backing out lands on research rather than
        // the caller.
        Minecraft.getInstance().setScreen(new ResearchDetailScreen(new ResearchScreen(parent), n, m));
        request("view", "");
    }

    public static ResearchCatalog.Node locked(ItemStack stack) {
        // Returns null when research is disabled, the stack is empty or the player has instabuild;
        // otherwise it returns the blueprint node that unlocks the item, if not yet owned.
        if (!enabled() || stack.isEmpty()
                || (Minecraft.getInstance().player != null && Minecraft.getInstance().player.getAbilities().instabuild)) return null;
        ResearchCatalog.Node n = ResearchCatalog.blueprint(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        return n != null && !progress.has(n.id()) ? n : null;
    }

    public static List<Component> lockLines(ResearchCatalog.Node n) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Unlock " + n.title() + " in Astral Research first.")
                .withStyle(ChatFormatting.GOLD));
        // Only the first missing mission is named. Example: three missing give that title plus "+
        // 2 earlier/other missions".
        List<ResearchCatalog.Mission> missing = ResearchRequirements.missingMissions(n, progress);
        if (!missing.isEmpty()) {
            lines.add(Component.literal("Required mission: " + missing.getFirst().title())
                    .withStyle(ChatFormatting.AQUA));
            if (missing.size() > 1) lines.add(Component.literal("+ " + (missing.size() - 1)
                    + " earlier/other missions on its research page").withStyle(ChatFormatting.GRAY));
        } else
            lines.add(Component.literal("Mission requirements met. Purchase the research for "
                    + n.cost() + " AP.").withStyle(ChatFormatting.GRAY));
        return lines;
    }

    public static void receive(ResearchReply r) {
        // Copied so the cache does not share the reply's tag.
        state = r.data().copy();
        progress = ResearchProgress.load(state);
        Minecraft mc = Minecraft.getInstance();
        if (inventoryButton != null) {
            // The label is cut to the button width minus 10 pixels of padding, at least 1; the
            // full text stays in the tooltip.
            inventoryButton.setMessage(Component.literal(mc.font.plainSubstrByWidth(label(),
                    Math.max(1, inventoryButton.getWidth() - 10))));
            inventoryButton.setTooltip(Tooltip.create(Component.literal(label())));
        }
        // An open request naming a page goes to its detail screen; otherwise it opens the overview
        // unless a research screen is already showing.
        if (r.open() && (!state.getString("PageNode").isBlank() || !state.getString("PageMission").isBlank()))
            openPage(mc.screen, state.getString("PageNode"), state.getString("PageMission"));
        else if (r.open() && !(mc.screen instanceof ResearchScreen)
                && !(mc.screen instanceof ResearchDetailScreen)) mc.setScreen(new ResearchScreen(mc.screen));
        // An open research screen receives the message; otherwise a non-blank message goes to the
        // player's action bar.
        if (mc.screen instanceof ResearchScreen s) s.update(r.message());
        else if (mc.screen instanceof ResearchDetailScreen s) s.update(r.message());
        else if (!r.message().isBlank() && mc.player != null)
            mc.player.displayClientMessage(Component.literal(r.message()), true);
    }

    private static String label() {
        return enabled() ? "Astral Research · " + progress.points() + " AP" : "Astral Research";
    }

    @SubscribeEvent
    public static void inventory(ScreenEvent.Init.Post e) {
        Screen s = e.getScreen();
        if (!(s instanceof InventoryScreen) && !(s instanceof CreativeModeInventoryScreen)) return;
        // Rebuilt on every inventory screen init, replacing the previous button, then a status
        // request refreshes the label.
        Rect2i area = InventoryMenuButtons.bounds(s, true);
        int w = area.getWidth(), x = area.getX();
        inventoryButton = Button.builder(Component.literal(Minecraft.getInstance().font.plainSubstrByWidth(label(), Math.max(1, w - 10))),
                b -> open(s)).bounds(x, area.getY(), w, area.getHeight()).build();
        inventoryButton.setTooltip(Tooltip.create(Component.literal(label())));
        e.addListener(inventoryButton);
        request("status", "");
    }
    static Rect2i inventoryArea(Screen screen) {
        Button b = inventoryButton;
        // Null unless the button is visible and actually a child of this screen; the rectangle is
        // padded by 2 pixels on every side.
        return b == null || !b.visible || !screen.children().contains(b) ? null
                : new Rect2i(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Key presses only open research from gameplay, not over another screen; all queued clicks
        // are consumed.
        if (mc.player == null || mc.screen != null) return;
        while (ResearchKeys.OPEN.consumeClick()) open(null);
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent e) {
        ResearchCatalog.Node n = locked(e.getItemStack());
        if (n != null) e.getToolTip().addAll(lockLines(n));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clears state so enabled() is false and the stale button is dropped until the next screen
        // init.
        state = new CompoundTag();
        progress = new ResearchProgress();
        inventoryButton = null;
    }

    private ResearchClient() {}
}
