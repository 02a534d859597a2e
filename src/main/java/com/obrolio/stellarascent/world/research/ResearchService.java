/*
 * Turns game activity into research facts on a player's party-shared progress and gates crafting
 * on purchased blueprint nodes. Crafting, block placement, observations, inventory scans every 20
 * ticks and ship or flight state reach event or eventAt, which record the fact, mark PartyData
 * dirty and push the progress tag to online teammates through sync or syncTeam. Block entities
 * keep an owner UUID in persistent data, so machine crafts and autopilot milestones credit that
 * owner even while they are offline. Three static maps hold a purchase throttle, craft-hint
 * throttles and orbit timers, and all three are cleared when the server stops.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.network.ResearchReply;
import com.obrolio.stellarascent.network.ResearchRequest;
import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.party.PartyData;
import com.obrolio.stellarascent.world.party.PartyService;
import com.obrolio.stellarascent.world.starforge.StarforgeContent;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent")
public final class ResearchService {
    /**
     * Persistent-data key under which a block entity stores the UUID of the player it credits.
     */
    public static final String OWNER = "StellarResearchOwner";

    /**
     * Aqua, underlined chat text whose click runs the command built by
     * ResearchRequirements.command; callers fill in either node or mission and pass null for the
     * other.
     */
    public static Component pageLink(String title, String node, String mission) {
        return Component.literal(title).withStyle(style -> style
                .withColor(ChatFormatting.AQUA).withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, ResearchRequirements.command(node, mission)))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Open this page in Astral Research"))));
    }

    /**
     * Items with no blueprint node get no message, and the same node is hinted at most once per
     * 100 game ticks per player.
     */
    public static void lockedCraft(ServerPlayer p, ItemStack output) {
        ResearchCatalog.Node n = ResearchCatalog.blueprint(BuiltInRegistries.ITEM.getKey(output.getItem()).toString());
        if (n == null) return;
        long now = p.level().getGameTime();
        var old = craftHints.get(p.getUUID());
        // Hint at tick 1000 for the same node: a retry at 1050 is dropped, one at 1100 or for a
        // different node is sent.
        if (old != null && old.node.equals(n.id()) && now - old.tick < 100) return;
        craftHints.put(p.getUUID(), new Hint(n.id(), now));
        net.minecraft.network.chat.MutableComponent text = Component.literal("Unlock ").append(pageLink(n.title(), n.id(), null))
                .append(" in Astral Research before crafting ").append(output.getHoverName()).append(".");
        // Only the first missing mission becomes a link; with three missing the suffix reads "(and
        // 2 more ...)".
        var missing = ResearchRequirements.missingMissions(n, progress(p));
        if (!missing.isEmpty()) text.append(" Required mission: ").append(pageLink(missing.getFirst().title(), null, missing.getFirst().id()))
                .append(missing.size() > 1 ? " (and " + (missing.size() - 1) + " more on the research page)" : "");
        else text.append(" Complete the research purchase using Astral Points.");
        p.sendSystemMessage(text);
    }

    /**
     * Returns 0 and warns for an id unknown to the catalog kind chosen by mission, otherwise sends
     * the progress tag with the page to open and returns 1.
     */
    public static int openPage(ServerPlayer p, String id, boolean mission) {
        if (mission ? ResearchCatalog.mission(id) == null : ResearchCatalog.node(id) == null) {
            p.sendSystemMessage(Component.literal("Unknown Astral Research page."));
            return 0;
        }
        // Recorded before saving, so the journal fact is already in the tag sent below.
        event(p, "journal", "once");
        var tag = progress(p).save();
        tag.putBoolean("Enabled", enabled(p.level()));
        PartyData.Team team = PartyData.get(p.serverLevel()).team(p.getUUID());
        tag.putString("Account", team == null ? "Solo research" : team.name() + " · shared research");
        tag.putString(mission ? "PageMission" : "PageNode", id);
        PacketDistributor.sendToPlayer(p, new ResearchReply(tag, true, ""));
        return 1;
    }

    /**
     * The flag is read from the overworld's saved data, so every dimension shares it; non-server
     * levels always count as disabled.
     */
    public static boolean enabled(Level level) { return level instanceof ServerLevel s && UniverseSavedData.get(s.getServer().overworld()).researchEnabled(); }
    /**
     * && binds tighter than ||: creative players always pass, others need research on and the
     * creative_staff node.
     */
    public static boolean staffAllowed(ServerPlayer p) { return p.isCreative() || enabled(p.level()) && progress(p).has("creative_staff"); }
    /**
     * Progress comes from the party, so teammates read and write the same ResearchProgress.
     */
    public static ResearchProgress progress(ServerPlayer p) { return PartyService.progress(p).research(); }
    public static ResearchProgress progress(ServerLevel level, UUID owner) { return PartyData.get(level).progress(owner).research(); }

    /**
     * Null when the block entity was never claimed.
     */
    public static UUID owner(BlockEntity be) { CompoundTag t = be.getPersistentData(); return t.hasUUID(OWNER) ? t.getUUID(OWNER) : null; }
    /**
     * setChanged makes the chunk save the new tag.
     */
    public static void owner(BlockEntity be, UUID who) { if (be != null && who != null) { be.getPersistentData().putUUID(OWNER, who); be.setChanged(); } }

    /**
     * Claims only unowned blocks, and only for real server players, so an existing owner is never
     * replaced and fake players never become owners.
     */
    public static void watch(BlockEntity be, Player p) {
        if (p instanceof ServerPlayer && !(p instanceof net.neoforged.neoforge.common.util.FakePlayer) && enabled(p.level()) && owner(be) == null) owner(be, p.getUUID());
    }

    /**
     * Returns early when record reports no change, so unchanged facts cause no save or network
     * traffic.
     */
    public static void event(ServerPlayer p, String fact, String value) {
        if (!enabled(p.level())) return;
        ResearchProgress profile = progress(p); long before = profile.points();
        // Copied so the comparison below sees the missions as they were before recording.
        var completedBefore = new java.util.HashSet<>(profile.completed());
        if (!profile.record(fact, value)) return;
        PartyData.get(p.serverLevel()).setDirty();
        var newly = profile.completed().stream().filter(id -> !completedBefore.contains(id)).toList();
        if (!newly.isEmpty()) {
            // When one fact completes several missions, only the last title is named, while earned
            // sums the points from all of them.
            String title = ResearchCatalog.mission(newly.getLast()).title();
            long earned = profile.points() - before;
            for (ServerPlayer teammate : p.server.getPlayerList().getPlayers()) if (PartyData.get(p.serverLevel()).same(p.getUUID(), teammate.getUUID())) {
                teammate.sendSystemMessage(Component.literal("Mission complete: " + title + "  +" + earned + " AP"));
                teammate.playNotifySound(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.2F);
            }
        }
        // Sent even with no newly completed mission, so counters on open journals stay current.
        syncTeam(p, false, "");
    }

    /**
     * An online owner goes through event, which announces missions; an offline owner's progress is
     * recorded silently and only online teammates are resynced.
     */
    public static void eventAt(BlockEntity be, String fact) {
        if (!(be.getLevel() instanceof ServerLevel level) || !enabled(level)) return; UUID id = owner(be); if (id == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        if (player != null) { event(player, fact, "once"); return; }
        ResearchProgress state = progress(level, id);
        if (state.record(fact, "once")) { PartyData.get(level).setDirty(); for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) if (PartyData.get(level).same(id, p.getUUID())) sync(p, false, ""); }
    }

    /**
     * The object id is the fact value, so each body counts as its own entry; a celestial scan flag
     * counts regardless of kind.
     */
    public static void observed(ServerPlayer p, String id, String kind, CompoundTag scan) {
        ResearchExpeditions.observed(p, id, kind, scan);
        if (scan.getBoolean("Celestial") || java.util.Set.of("planet", "moon", "star").contains(kind)) event(p, "celestial", id);
        if (kind.equals("asteroid")) event(p, "asteroids", id);
        if (java.util.Set.of("alien", "plant", "prehistoric").contains(kind)) event(p, "life", id);
    }

    /**
     * Instant-build players bypass blueprint checks.
     */
    public static boolean allowed(ServerPlayer p, ItemStack output) { return p.getAbilities().instabuild || allowed(p.serverLevel(), p.getUUID(), output); }
    public static boolean allowed(ServerLevel level, UUID owner, ItemStack output) {
        // Empty outputs, disabled research and items without a blueprint node are always allowed;
        // otherwise a null owner blocks the craft.
        if (output.isEmpty() || !enabled(level)) return true;
        ResearchCatalog.Node node = ResearchCatalog.blueprint(BuiltInRegistries.ITEM.getKey(output.getItem()).toString());
        return node == null || owner != null && progress(level, owner).has(node.id());
    }
    /**
     * Outside a server level machines are never blocked.
     */
    public static boolean allowed(BlockEntity machine, ItemStack output) { return !(machine.getLevel() instanceof ServerLevel level) || allowed(level, owner(machine), output); }

    /**
     * Dispatches on the action string; actions other than view, status and buy are ignored.
     */
    public static void request(ServerPlayer p, ResearchRequest r) {
        long now = p.serverLevel().getGameTime();
        if (r.action().equals("buy")) {
            // At most one purchase per player per tick
            if (requests.getOrDefault(p.getUUID(), Long.MIN_VALUE) == now) return;
            requests.put(p.getUUID(), now);
        }
        // Refreshes expeditions and logs a journal visit before opening the screen for this player
        // only.
        if (r.action().equals("view")) { ResearchExpeditions.refresh(p); event(p, "journal", "once"); sync(p, true, ""); return; }
        if (r.action().equals("status")) { sync(p, false, ""); return; }
        if (!r.action().equals("buy")) return;
        if (!enabled(p.level())) { sync(p, false, "Research is disabled in this world."); return; }
        try {
            // A failing buy throws IllegalArgumentException; its message goes back only to the
            // requester.
            progress(p).buy(r.node()); PartyData.get(p.serverLevel()).setDirty();
            syncTeam(p, false, "Researched: " + ResearchCatalog.node(r.node()).title());
            // Recomputing slots makes open crafting menus re-check allowed now that the node is
            // owned.
            for (ServerPlayer teammate : p.server.getPlayerList().getPlayers()) if (PartyData.get(p.serverLevel()).same(p.getUUID(), teammate.getUUID())) {
                teammate.containerMenu.slotsChanged(teammate.getInventory());
                teammate.inventoryMenu.slotsChanged(teammate.getInventory());
            }
        } catch (IllegalArgumentException ex) { sync(p, false, ex.getMessage()); }
    }

    /**
     * Only the initiating player has the screen opened; teammates just receive the refreshed
     * state.
     */
    public static void syncTeam(ServerPlayer p, boolean open, String message) {
        PartyData data = PartyData.get(p.serverLevel());
        for (ServerPlayer other : p.server.getPlayerList().getPlayers()) if (data.same(p.getUUID(), other.getUUID())) sync(other, open && other == p, message);
    }

    /**
     * Same payload as openPage without a page key.
     */
    public static void sync(ServerPlayer p, boolean open, String message) {
        var tag = progress(p).save();
        tag.putBoolean("Enabled", enabled(p.level()));
        PartyData.Team team = PartyData.get(p.serverLevel()).team(p.getUUID());
        tag.putString("Account", team == null ? "Solo research" : team.name() + " · shared research");
        PacketDistributor.sendToPlayer(p, new ResearchReply(tag, open, message));
    }

    /**
     * Syncs on login and nudges players who have never opened the journal while research is
     * enabled.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) { ResearchExpeditions.refresh(p); sync(p, false, ""); if (enabled(p.level()) && progress(p).count("journal") == 0) p.sendSystemMessage(Component.literal("Your flight plan awaits. Open Astral Research from your inventory to begin.")); } }
    /**
     * Only crafts that some mission listens for are recorded, keyed as "craft:" plus the item id.
     */
    @SubscribeEvent public static void craft(PlayerEvent.ItemCraftedEvent e) { if (e.getEntity() instanceof ServerPlayer p && !e.getCrafting().isEmpty()) { String fact = "craft:" + BuiltInRegistries.ITEM.getKey(e.getCrafting().getItem()); if (ResearchCatalog.missions().stream().anyMatch(m -> m.fact().equals(fact))) event(p, fact, "once"); } }
    /**
     * Placement always claims the block for the placer, unlike watch, which leaves an existing
     * owner in place.
     */
    @SubscribeEvent public static void place(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent e) { if (e.getEntity() instanceof ServerPlayer p && !(p instanceof net.neoforged.neoforge.common.util.FakePlayer) && enabled(p.level())) { BlockEntity be = p.level().getBlockEntity(e.getPos()); if (be != null) owner(be, p.getUUID()); } }
    @SubscribeEvent public static void interact(PlayerInteractEvent.RightClickBlock e) { if (e.getEntity() instanceof ServerPlayer p && enabled(p.level())) { BlockEntity be = p.level().getBlockEntity(e.getPos()); if (be != null) watch(be, p); } }
    /**
     * Machine-side counterpart of craft, crediting the block's owner.
     */
    public static void craftedAt(BlockEntity be, ItemStack output) { if (!output.isEmpty()) { String fact = "craft:" + BuiltInRegistries.ITEM.getKey(output.getItem()); if (ResearchCatalog.missions().stream().anyMatch(m -> m.fact().equals(fact))) eventAt(be, fact); } }

    /**
     * Runs once every 20 server ticks.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post e) {
        if (e.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) if (enabled(p.level())) {
            // Every stellarascent item and create:shaft is logged under obtain; shaft also sets
            // its own fact.
            for (ItemStack stack : p.getInventory().items) if (!stack.isEmpty()) { String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); if (id.startsWith("stellarascent:") || id.equals("create:shaft")) event(p, "obtain", id); if (id.equals("create:shaft")) event(p, "shaft", "once"); }
            if (p.getInventory().contains(new ItemStack(StarforgeContent.DARK_MATTER_ITEM.get()))) event(p, "dark_matter", "once");
            ResearchProgress pr = progress(p); Set<String> items = pr.values("obtain");
            // Needs oxygenator, gas tank and gas pipe plus either pump, judged from every item
            // ever obtained, not the current inventory.
            if (items.containsAll(List.of("stellarascent:oxygenator", "stellarascent:gas_tank", "stellarascent:gas_pipe")) && (items.contains("stellarascent:pressure_pump") || items.contains("stellarascent:gas_pump"))) event(p, "air_network", "once");
            if (items.containsAll(List.of("stellarascent:satellite", "stellarascent:asteroid_surveyor"))) event(p, "survey_station", "once");
            // Needs at least 60 air in a worn space helmet.
            ItemStack helmet = p.getItemBySlot(EquipmentSlot.HEAD); if (helmet.getItem() instanceof SpaceHelmet && SpaceHelmet.air(helmet) >= 60) event(p, "helmet_air", "once");
            // Systems records the sector number, so each distinct sector above 0 adds a value.
            ServerSubLevel ship = HugeShipPhysics.occupied(p); if (ship != null) { event(p, "ship", "once"); if (ThrusterFailures.inSpace(ship)) { event(p, "space", "once"); int system = SpaceNavigation.sector(ship); if (system > 0) event(p, "systems", Integer.toString(system)); } }
            // A ship's frame wins over the habitat's; with neither, no height checks run.
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(p); HugeSurfaceFrame frame = ship == null ? habitat == null ? null : habitat.frame() : SpaceNavigation.frame(ship);
            // Height is measured from the body surface: aboard at 100 over body 3 gives flight and
            // lands "3"; body 0 within -32 to 128 gives home, only aboard after space was reached.
            if (frame != null) { double height = frame.patch().surface().fromBody(frame.sceneToBody(new org.joml.Vector3d(p.getX(), p.getY(), p.getZ()))).height(); int planet = (int) frame.patch().surface().body(); if (ship != null && height > 64) event(p, "flight", "once"); if (height < 128 && height > -32) { if (planet != 0) event(p, "lands", Integer.toString(planet)); else if (ship != null && pr.count("space") > 0) event(p, "home", "once"); } }
            // EVA counts only outside the cabin with helmet air left and a nearby ship in space.
            if (HugeSpacewalk.active(p) && !HugeSpacewalk.cabin(p) && helmet.getItem() instanceof SpaceHelmet && SpaceHelmet.air(helmet) > 0) { ServerSubLevel nearby = HugeSpacewalk.nearbyShip(p); if (nearby != null && ThrusterFailures.inSpace(nearby)) event(p, "eva", "once"); }
        }
        // Autopilot credit goes to the flight assist's owner through eventAt.
        for (AstralFlightAssistBlockEntity a : AstralFlightAssistBlockEntity.LOADED) if (!a.isRemoved() && enabled(a.getLevel())) {
            if (a.autopilot() && a.engines() > 0) eventAt(a, "autopilot");
            // Orbiting adds 20 per pass, so 200 is reached after ten one-second passes; leaving
            // orbit resets the count.
            if (a.autopilot() && a.autopilotStatus().equals("ORBITING")) { int ticks = orbitTicks.getOrDefault(a, 0) + 20; orbitTicks.put(a, ticks); if (ticks >= 200) eventAt(a, "orbit"); } else orbitTicks.remove(a);
        }
    }
    /**
     * Drops per-player and per-block state so nothing carries over to the next server run.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { requests.clear(); craftHints.clear(); orbitTicks.clear(); }
    private record Hint(String node, long tick) {}
    /**
     * Game tick of each player's last buy request.
     */
    private static final Map<UUID, Long> requests = new HashMap<>();
    /**
     * Last blueprint hint per player, used for the 100-tick throttle.
     */
    private static final Map<UUID, Hint> craftHints = new HashMap<>();
    /**
     * Weak keys let unloaded block entities drop out without explicit removal.
     */
    private static final Map<AstralFlightAssistBlockEntity, Integer> orbitTicks = new WeakHashMap<>();
    private ResearchService() {}
}
