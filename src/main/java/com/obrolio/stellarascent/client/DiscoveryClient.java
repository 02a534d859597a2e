/*
 * Keeps the client's copy of the player's discoveries and runs the Scanner's client side. The tick
 * handler pages the server's id-to-name table with "known" queries, and receive merges each reply
 * into NAMES. It also routes the other actions to the discovery screen, the item-use state or the
 * telescope scope readout. The known, glowing and visibleMeteorPopulation lookups read that table,
 * and the overlay draws the latest scope reply. All state is static and shared by these handlers,
 * and reset clears it on logout.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.DiscoveryReply;
import com.obrolio.stellarascent.network.DiscoveryRequest;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryNames;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.PlayerScans;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class DiscoveryClient {
    /**
     * Discovery id to display name, filled only from server replies; membership here is what known
     * reports.
     */
    private static final Map<String, String> NAMES = new HashMap<>();
    /**
     * Paging cursor for the next "known" query, taken from each reply's Next value. complete stops
     * paging, and inFlight holds back repeats until a reply arrives or the retry tick comes.
     */
    private static int next;
    private static int tick;
    private static int lastScope;
    private static boolean complete;
    private static boolean inFlight;
    /**
     * Last scope reply, shown by overlay for 20 ticks after lastScope.
     */
    private static CompoundTag scope = new CompoundTag();
    private static CompoundTag tracking = new CompoundTag();
    private static int lastTrack;
    /**
     * NAMES size when knownMeteorSeeds was built, or -1 to force a rebuild even when NAMES is
     * empty.
     */
    private static int knownMeteorSize = -1;
    private static Set<Long> knownMeteorSeeds = Set.of();
    /**
     * Filtered populations keyed by object identity, so two distinct Field instances never share
     * an entry.
     */
    private static final Map<MeteorField.Field, List<MeteorField.Rock>> knownMeteorPopulations = new IdentityHashMap<>();

    static {
        // Lets shared discovery code resolve names on the client; an unknown id yields an empty
        // string.
        DiscoveryNames.client = id -> NAMES.getOrDefault(id, "");
    }

    public static String trackedId() { return tracking.getString("Id"); }
    public static boolean known(String id) { return NAMES.containsKey(id); }
    /**
     * Returns the field's rocks passed through MeteorField.withKnown with the discovered asteroid
     * seeds. The seed set is rebuilt only when the NAMES size changes, which also drops every
     * cached population.
     */
    public static List<MeteorField.Rock> visibleMeteorPopulation(MeteorField.Field field) {
        if (knownMeteorSize != NAMES.size()) {
            HashSet<Long> known = new HashSet<>();
            for (String id : NAMES.keySet())
                if (id.startsWith("asteroid:")) {
                    // The prefix asteroid: is 9 characters long, so the rest is read as an
                    // unsigned hex seed; ids whose rest is not hex are skipped.
                    try { known.add(Long.parseUnsignedLong(id.substring(9), 16)); }
                    catch (NumberFormatException ignored) {}
                }
            knownMeteorSeeds = Set.copyOf(known);
            knownMeteorSize = NAMES.size();
            knownMeteorPopulations.clear();
        }
        // With no known asteroids the field's own population is returned and nothing is cached.
        if (knownMeteorSeeds.isEmpty()) return field.population();
        // Bounds the cache: once 64 fields are held, a new field empties it rather than evicting
        // one entry.
        if (knownMeteorPopulations.size() >= 64 && !knownMeteorPopulations.containsKey(field))
            knownMeteorPopulations.clear();
        return knownMeteorPopulations.computeIfAbsent(
                field, f -> MeteorField.withKnown(f, knownMeteorSeeds));
    }

    public static boolean holding() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && DiscoveryService.holding(player);
    }

    /** Whether the Scanner renders this entity's analysed-target outline. */
    public static boolean glowing(Entity entity) {
        // Aliens match by their genome-seed id; otherwise a player matches by PlayerScans id, or a
        // vanilla mob by its mob id. && binds tighter than ||, so the mob test applies to any
        // entity that is not an alien.
        return entity.level().isClientSide && holding() && (entity instanceof ProceduralAlienEntity alien
                ? known(DiscoveryData.alien(alien.genomeSeed()))
                : entity instanceof Player player && known(PlayerScans.id(player))
                        || VanillaScans.mob(entity) && known(VanillaScans.mobId(entity)));
    }

    public static void request(DiscoveryRequest request) {
        PacketDistributor.sendToServer(request);
    }

    public static void receive(DiscoveryReply packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        CompoundTag data = packet.data();
        // Every reply reaches ScannerFeedback first, whatever its action.
        ScannerFeedback.receive(packet.action(), data);
        if (packet.action().equals("camera_scan")) RemoteCameraTools.scanReply(data);
        switch (packet.action()) {
            case "scan_start" -> {
                if (mc.player == null) break;
                // If the key is already up or a screen is open, any item use in progress is
                // released instead.
                if (mc.options.keyUse.isDown() && mc.screen == null) {
                    // Begin the Scanner's use only while the use key is still held.
                    InteractionHand hand = data.getBoolean("Offhand")
                            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                    // Use starts only when the hand named by Offhand still holds the Scanner.
                    if (mc.player.getItemInHand(hand).is(ModItems.ALIEN_SCANNER.get()))
                        mc.player.startUsingItem(hand);
                } else if (mc.gameMode != null) mc.gameMode.releaseUsingItem(mc.player);
            }
            case "scan_stop" -> { if (mc.player != null && mc.player.getUseItem().is(ModItems.ALIEN_SCANNER.get())) mc.player.stopUsingItem(); }
            case "known" -> {
                // List type 10 is compound tags, so the cast holds. Rows only add or overwrite
                // names and never remove them.
                for (Tag raw : data.getList("Rows", 10)) {
                    CompoundTag row = (CompoundTag) raw;
                    NAMES.put(row.getString("Id"), row.getString("Name"));
                }
                next = data.getInt("Next");
                complete = data.getBoolean("Complete");
                // Clearing inFlight lets the next tick divisible by 5 ask for the following page.
                inFlight = false;
            }
            case "changed" -> {
                NAMES.put(data.getString("Id"), data.getString("Name"));
                if (mc.screen instanceof DiscoveryScreen screen) screen.changed(data);
            }
            case "open" -> {
                for (Tag raw : data.getList("Rows", 10)) {
                    CompoundTag row = (CompoundTag) raw;
                    NAMES.put(row.getString("Id"), row.getString("Name"));
                }
                // Cut the client-side use cycle before the screen takes over.
                if (mc.player != null) {
                    if (mc.gameMode != null) mc.gameMode.releaseUsingItem(mc.player);
                    mc.player.stopUsingItem();
                }
                // Marks the use key as released so it does not stay down behind the screen.
                mc.options.keyUse.setDown(false);
                mc.setScreen(new DiscoveryScreen(data));
            }
            case "page" -> { if (mc.screen instanceof DiscoveryScreen screen) screen.page(data); }
            case "detail" -> {
                // A blank id is not stored, so such detail replies only update the screen.
                if (!data.getString("Id").isBlank())
                    NAMES.put(data.getString("Id"), data.getString("Name"));
                if (mc.screen instanceof DiscoveryScreen screen) screen.detail(data);
            }
            // Any tracking reply empties the tracking tag, whatever data it carries.
            case "tracking" -> tracking = new CompoundTag();
            // Stamping the current tick starts the overlay's 20-tick display window.
            case "scope" -> { scope = data.copy(); lastScope = tick; }
            case "error" -> { if (mc.screen instanceof DiscoveryScreen screen) screen.message(data.getString("Message")); }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        tick++;
        // While paging is incomplete, a request goes out every 5 ticks when none is outstanding.
        // An outstanding one is resent only on ticks divisible by 100. Example: an unanswered
        // query sent at tick 35 is repeated at tick 100, then at tick 200.
        if (!complete && (!inFlight || tick % 100 == 0) && tick % 5 == 0) {
            inFlight = true;
            request(DiscoveryRequest.query("known", "", "", "all", "recent", next, 0L));
        }
        // Scope scans run every 10 ticks while the precise telescope is in use, the Scanner is in
        // the offhand and no screen is open.
        if (mc.screen == null && StellarTelescope.active() && StellarTelescope.precise()
                && mc.player.getOffhandItem().is(ModItems.ALIEN_SCANNER.get()) && tick % 10 == 0) {
            Vector3d aim = StellarTelescope.cosmicForward();
            // The target is the locked rock's asteroid id or an empty string. The zoom is
            // truncated to an int, and the aim vector is sent as x, y, z.
            request(new DiscoveryRequest("scope", StellarTelescope.trackingRock()
                    ? DiscoveryData.asteroid(StellarTelescope.rockSeed()) : "", "", "all", "recent",
                    (int) StellarTelescope.zoom(), StellarTelescope.rockId(),
                    aim.x, aim.y, aim.z));
        }
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }

    public static void reset() {
        NAMES.clear();
        knownMeteorSize = -1;
        knownMeteorSeeds = Set.of();
        knownMeteorPopulations.clear();
        // Zeroing next and tick restarts paging from the first page.
        lastScope = tick = next = 0;
        inFlight = complete = false;
        scope = new CompoundTag();
        tracking = new CompoundTag();
        lastTrack = 0;
    }

    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        // The readout disappears once the latest scope reply is more than 20 ticks old.
        if (StellarTelescope.active() && holding() && tick - lastScope <= 20 && !scope.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            GuiGraphics graphics = event.getGuiGraphics();
            int x = graphics.guiWidth() / 2, y = graphics.guiHeight() / 2 + 65;
            int color = scope.getBoolean("Known") ? 0xFF8BFFE0 : 0xFF8EDBFF;
            graphics.drawCenteredString(mc.font, scope.getString("Name")
                    + (scope.getBoolean("Known") ? " / RECORDED" : " / ANALYSING"), x, y, color);
            graphics.fill(x - 54, y + 13, x + 54, y + 17, 0xB0102830);
            // The bar is 108 pixels wide and full at Progress 40. Multiplying before dividing
            // keeps integer precision, so Progress 10 fills 108 * 10 / 40 = 27 pixels.
            graphics.fill(x - 54, y + 13, x - 54 + 108 * scope.getInt("Progress") / 40, y + 17, color);
            if (scope.getBoolean("Known")) {
                // Recorded targets also get a 50 by 50 box centred on the crosshair.
                graphics.renderOutline(x - 25, graphics.guiHeight() / 2 - 25, 50, 50, 0xAA8BFFE0);
            }
        }
    }

    /**
     * Draws the tracked target's name with its distance or status near the top of the screen. For
     * a located target it adds a turn hint and an on-screen marker.
     */
    private static void renderTracking(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn when the last tracking update is more than 60 ticks old.
        if (mc.player == null || mc.screen != null || mc.options.hideGui
                || tracking.isEmpty() || tick - lastTrack > 60) return;
        int x = graphics.guiWidth() / 2, y = 50;
        String status = tracking.getString("LiveStatus");
        // Distance is shown in whole blocks with thousands separators under Locale.ROOT, so
        // 12345.6 becomes 12,346 blocks.
        String label = tracking.getString("Name") + " · "
                + (tracking.contains("Distance") ? String.format(Locale.ROOT, "%,.0f blocks",
                        tracking.getDouble("Distance")) : status);
        graphics.drawCenteredString(mc.font,
                mc.font.plainSubstrByWidth(label, graphics.guiWidth() - 24), x, y, 0xFF8AF9ED);
        if (!status.equals("Located") || !ClientUniverse.active()) return;
        Vec3 cosmic = new Vec3(tracking.getDouble("Dx"), tracking.getDouble("Dy"), tracking.getDouble("Dz"));
        // Structure records use their offset as is; other offsets are rotated from cosmic into
        // scene space.
        Vec3 scene = tracking.getBoolean("StructureRecord") ? cosmic
                : UniverseTravel.rotate(ClientUniverse.cosmicToScene(), cosmic);
        Vector3f view = new Vector3f((float) scene.x, (float) scene.y, (float) scene.z);
        if (StellarTelescope.precise()) {
            Vector3d scoped = StellarTelescope.viewPosition(scene);
            view.set((float) scoped.x, (float) scoped.y, (float) scoped.z);
        } else new Quaternionf(mc.gameRenderer.getMainCamera().rotation()).conjugate().transform(view);
        // Components within 0.04 of zero count as centred. Example: x = -0.2, y = 0.1, z = -1
        // gives Left / Up, while x = 0, y = 0.1 gives just / Up.
        String turn = view.z >= 0 ? "Turn around" :
                Math.abs(view.x) < 0.04 && Math.abs(view.y) < 0.04 ? "Ahead" :
                (view.x < -0.04 ? "Left" : view.x > 0.04 ? "Right" : "")
                + (view.y > 0.04 ? " / Up" : view.y < -0.04 ? " / Down" : "");
        graphics.drawCenteredString(mc.font, turn, x, y + 11, 0xFFB5DFDF);
        if (view.z < 0) {
            // Dividing by depth gives a perspective-like position, and the 0.001 floor stops
            // division by zero. The marker is then clamped to 42% of the width and 32% of the
            // height from the centre. Screen y grows downward, hence the subtraction.
            double f = Math.max(0.001, -view.z);
            int mx = x + (int) Math.clamp(view.x / f * graphics.guiWidth() * 0.45,
                    -graphics.guiWidth() * 0.42, graphics.guiWidth() * 0.42);
            int my = graphics.guiHeight() / 2 - (int) Math.clamp(view.y / f * graphics.guiHeight() * 0.7,
                    -graphics.guiHeight() * 0.32, graphics.guiHeight() * 0.32);
            graphics.renderOutline(mx - 4, my - 4, 9, 9, 0xDD8AF9ED);
        }
    }

    /**
     * Static-only holder, never instantiated.
     */
    private DiscoveryClient() {}
}
