/*
 * Turns alien scanner and telescope use into discovery records and sends catalogue pages, entry
 * details and scope progress to players. A request passes through per-action rate limits and a
 * scanner-ownership check, then goes to paging, detail, rename, tracking or scoping. Targets are
 * found either by a short block raycast (frozen specimens, habitats, asteroid scenes, the current
 * planet) or by casting a ray through the simulated universe, where the nearest candidate of each
 * kind wins. Found targets go through observed, which writes them to the player's DiscoveryData
 * and notifies party members. Scope progress is kept in the player's persistent data between
 * calls.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.DiscoveryReply;
import com.obrolio.stellarascent.network.DiscoveryRequest;
import com.obrolio.stellarascent.physics.CameraLockGeometry;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.AtmosphereInventory;
import com.obrolio.stellarascent.universe.CelestialPicking;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.DistantSky;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.MeteorCatalog;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.NebulaField;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.FrozenSpecimen;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.CreatureOcclusion;
import com.obrolio.stellarascent.world.huge.EndStructureHorizon;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.party.PartyService;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class DiscoveryService {
    /**
     * Shared nebula generator queried by galaxy id and universe seed when nothing nearer is
     * picked.
     */
    private static final NebulaField NEBULAE = new NebulaField();
    /**
     * One DistantSky per player, reused across telescope calls; weak keys let an entry go once its
     * player object is no longer referenced.
     */
    private static final Map<ServerPlayer, DistantSky> SKIES = new WeakHashMap<>();

    /**
     * True when either hand holds the scanner; scoping checks the off hand separately.
     */
    public static boolean holding(Player p) { return p.getMainHandItem().is(ModItems.ALIEN_SCANNER.get()) || p.getOffhandItem().is(ModItems.ALIEN_SCANNER.get()); }
    /**
     * Looks through the main inventory list first, then both hands, so a scanner anywhere in those
     * slots counts as owned.
     */
    private static boolean owns(ServerPlayer p) { for (ItemStack s : p.getInventory().items) if (s.is(ModItems.ALIEN_SCANNER.get())) return true; return holding(p); }
    /**
     * Each reply goes both to the scanner projection and to the client as a network packet, so
     * both see the same action and data.
     */
    public static void send(ServerPlayer p, String action, CompoundTag data) { ScannerProjectionSync.feedback(p, action, data); PacketDistributor.sendToPlayer(p, new DiscoveryReply(action, data)); }

    /**
     * Builds the first page with the default filter "all" and order "recent", marks the selected
     * id, and also sends its detail when an id is given.
     */
    public static void open(ServerPlayer p, String selected) { DiscoveryData data = DiscoveryData.get(p); CompoundTag page = DiscoveryWorlds.page(p, data, "all", "recent", "", 0, ""); page.putString("Selected", selected); send(p, "open", page); if (!selected.isEmpty()) detail(p, selected); }

    /**
     * Converts an older scan tag into a plant or alien discovery; tags that are neither are
     * ignored.
     */
    public static void migrateLegacy(ServerPlayer p, CompoundTag scan) {
        String id; String kind; String name;
        // Flora ids come from genome seed and generation; the DNA compound takes priority over the
        // packed long genome when both are present.
        if (scan.getBoolean("Flora")) { FloraGenome g = scan.contains("DnaGenome") ? Genomes.flora(scan.getCompound("DnaGenome")) : FloraGenome.of(scan.getLong("Genome"), scan.getInt("GenomeVersion")); id = DiscoveryData.plant(g.seed(), g.generation()); kind = "plant"; name = g.name(); }
        else if (scan.contains("GenomeSeed")) { id = DiscoveryData.alien(scan.getCompound("LabGenome").contains("Identity") ? scan.getCompound("LabGenome").getLong("Identity") : scan.getLong("GenomeSeed")); kind = "alien"; name = scan.getString("Species"); }
        else return;
        // Already-known ids are left alone so migrating twice adds no duplicate; the record is
        // made without opening the browser.
        if (!DiscoveryData.get(p).known(id)) observed(p, id, kind, name, scan, false);
    }

    /**
     * Loads a stored record, fills in fields that older records lack, and sends the result as a
     * "detail" reply. Changes are made to the stored compounds, so backfilled values stay in the
     * record.
     */
    public static void detail(ServerPlayer p, String id) {
        // Revision is stamped on the reply so a later rename can carry it back and be checked
        // against the store.
        DiscoveryData d = DiscoveryData.get(p); CompoundTag t = d.record(id); DiscoveryWorlds.prepare(d); LifeSurvey.refresh(p, d, t); BiomeSurvey.refresh(p, d, t); t.putLong("Revision", d.revision());
        if (t.getString("Category").equals("asteroid")) RockDiscovery.refresh(p, t.getCompound("Scan"));
        // For aliens missing a resource item, a throwaway entity is built from the saved scan just
        // to read its resource; the key is only written when the species has the resource trait.
        CompoundTag scan = t.getCompound("Scan"); if (scan.contains("GenomeSeed") && !scan.contains("ResourceItem")) {
            ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(p.serverLevel()); alien.readAdditionalSaveData(scan); if (alien.behaviour().has(AlienTraits.Trait.SPECIES_RESOURCE)) scan.putString("ResourceItem", BuiltInRegistries.ITEM.getKey(alien.resourceItem()).toString());
        }
        // Backfills cloud and weather fields from a freshly built body record when they are
        // missing and the planet id still resolves.
        if (scan.getBoolean("Celestial") && !scan.contains("Clouds") && scan.contains("PlanetId") && UniverseRegistry.valid(scan.getInt("PlanetId"))) {
            // Only the four weather keys are copied; other stored values such as the name remain
            // as recorded.
            CompoundTag fresh = body(p, UniverseRegistry.entry(scan.getInt("PlanetId"))); for (String key : List.of("Clouds", "CloudCoverage", "WeatherCommon", "WeatherRare")) if (fresh.contains(key)) scan.put(key, fresh.get(key)); t.put("Scan", scan);
        }
        // Atmosphere data is added only for planets and moons, using the temperature and radius
        // already in the scan.
        if (scan.getBoolean("Celestial") && !scan.contains("AtmosphereThickness") && scan.contains("PlanetId") && UniverseRegistry.valid(scan.getInt("PlanetId"))) {
            UniverseCatalog.BodySpec spec = UniverseRegistry.entry(scan.getInt("PlanetId")).spec();
            if (spec.kind() == UniverseCatalog.Kind.PLANET || spec.kind() == UniverseCatalog.Kind.MOON) AtmosphereSurvey.write(scan, PlanetEnvironment.of(spec), StellarClimate.gravity(spec), scan.getDouble("Temperature"), scan.getDouble("Radius"), HugeWorldFormat.enabled(p.serverLevel()));
        }
        // Stars get their galaxy's black hole as parent, taken from the system's current galactic
        // orbit.
        if (scan.getBoolean("Celestial") && t.getString("Category").equals("star") && scan.contains("System")) scan.putString("ParentId", "black_hole:" + UniverseSavedData.get(p.serverLevel()).galactic().orbit(scan.getInt("System")).galaxy().id());
        // Counts prehistoric records whose Worlds compound lists this body, e.g. two fossil
        // species seen here gives 2.
        if (scan.getBoolean("Celestial")) scan.putInt("PrehistoricDiscovered", (int) d.records().stream().filter(r -> r.getString("Category").equals("prehistoric") && r.getCompound("Worlds").contains(id)).count());
        DiscoveryReferences.resolve(d, scan);
        // The entry shows as tracked if it matches either the tracked rock or the tracked
        // structure key.
        t.putBoolean("Tracked", id.equals(p.getPersistentData().getString("StellarTrackedRock")) || id.equals(p.getPersistentData().getString("StellarTrackedStructure")));
        send(p, "detail", t);
    }

    /**
     * Single place where a target becomes a stored discovery: research, annotation, storage, party
     * notice, sound, then either the browser or an action-bar hint.
     */
    public static void observed(ServerPlayer p, String id, String kind, String name, CompoundTag scan, boolean open) {
        // Structures take a preview only from a nearby capture with the same id, so a preview from
        // a different structure never lands on this one.
        if (kind.equals("structure")) { CompoundTag captured = EndStructureHorizon.nearby(p, true); if (captured != null && captured.getString("Id").equals(id) && captured.contains("StructurePreview")) scan.put("StructurePreview", captured.get("StructurePreview")); }
        // Research and world annotation run before observe, so the stored record includes what
        // they add; asteroid records are restored after storing.
        ResearchService.observed(p, id, kind, scan); DiscoveryWorlds.annotate(p, scan); DiscoveryData store = DiscoveryData.get(p); CompoundTag t = store.observe(id, kind, name, scan, p.getUUID(), p.getGameProfile().getName(), System.currentTimeMillis()); changed(p, DiscoveryData.summary(t)); if (kind.equals("asteroid")) RockDiscovery.restore(UniverseSavedData.get(p.serverLevel()), store); p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.5F, 1.5F);
        // With open false the player gets a short action-bar message naming the recorded entry
        // instead of the browser.
        if (open) open(p, id); else p.displayClientMessage(Component.literal("Recorded " + t.getString("Name") + " — sneak-use Scanner to browse discoveries"), true);
    }
    /**
     * The summary carries the store's current revision and goes to every online player that
     * PartyService.same accepts.
     */
    private static void changed(ServerPlayer p, CompoundTag summary) { summary.putLong("Revision", DiscoveryData.get(p).revision()); for (ServerPlayer other : p.server.getPlayerList().getPlayers()) if (PartyService.same(p, other)) send(other, "changed", summary); }

    /**
     * Cooldowns are 20 ticks for tracking and rock detail, 5 for scope, 2 for known and 1 for
     * everything else. For example, a scope request at tick 100 is followed by one at 103, which
     * is dropped, and one at 105, which is served. Dead and spectating players are ignored before
     * any cooldown is touched.
     */
    public static void request(ServerPlayer p, DiscoveryRequest request) {
        // Each action bucket has its own cooldown in game ticks.
        if (!p.isAlive() || p.isSpectator()) return; CompoundTag rate = p.getPersistentData(); long now = p.serverLevel().getGameTime(); String bucket = request.action().equals("tracking") ? "Tracking" : request.action().equals("rock_detail") ? "RockDetail" : request.action().equals("scope") ? "Scope" : request.action().equals("known") ? "Known" : "Menu"; String limit = "StellarDiscoveryRequest" + bucket; if (rate.contains(limit) && now - rate.getLong(limit) < (!bucket.equals("Tracking") && !bucket.equals("RockDetail") ? bucket.equals("Scope") ? 5 : bucket.equals("Known") ? 2 : 1 : 20)) return; rate.putLong(limit, now); DiscoveryData d = DiscoveryData.get(p);
        // The known-page action is served without checking scanner ownership; the page index is
        // clamped to be at least zero.
        if (request.action().equals("known")) { RockDiscovery.restore(UniverseSavedData.get(p.serverLevel()), d); send(p, "known", d.knownPage(Math.max(0, request.page()))); return; }
        // Every action below requires owning a scanner.
        if (!owns(p)) return; switch (request.action()) {
            case "open" -> open(p, "");
            // Filter, order, search value, page and id are passed through; only the page is
            // clamped at zero.
            case "page" -> send(p, "page", DiscoveryWorlds.page(p, d, request.filter(), request.order(), request.value(), Math.max(0, request.page()), request.id()));
            case "detail", "rock_detail" -> detail(p, request.id());
            // Rename is accepted only if the store agrees with the revision the client saw; on
            // failure an error is sent and the detail is resent so the client can refresh.
            case "rename" -> { if (d.rename(request.id(), request.value(), p.getUUID(), p.getGameProfile().getName(), request.revision())) { changed(p, DiscoveryData.summary(d.record(request.id()))); detail(p, request.id()); } else { CompoundTag error = new CompoundTag(); error.putString("Message", "The catalogue changed or the name is empty. Refresh the entry and try again."); send(p, "error", error); detail(p, request.id()); } }
            // Both track actions clear both tracked keys and send an empty tracking reply.
            case "track", "tracking" -> { p.getPersistentData().remove("StellarTrackedRock"); p.getPersistentData().remove("StellarTrackedStructure"); send(p, "tracking", new CompoundTag()); }
            // The page field carries the zoom, limited to 1 to 1,000,000, and the revision field
            // carries the rock id.
            case "scope" -> { scope(p, new Vec3(request.x(), request.y(), request.z()), Math.clamp(request.page(), 1, 1_000_000), request.id(), request.revision()); }
            default -> { }
        }
    }
    /**
     * Scans a living alien and opens the browser on it.
     */
    public static void alien(ServerPlayer p, ProceduralAlienEntity alien) { CompoundTag scan = alienScan(p, alien); observed(p, scan.getString("Id"), scan.getString("Category"), scan.getString("Name"), scan, true); }
    /**
     * Copies the entity's save data, drops AI, equipment, leash and passenger keys, and adds
     * health, scale, habitat, location, id, category and name. Habitat falls back to the dimension
     * id when no universe catalog is loaded.
     */
    static CompoundTag alienScan(ServerPlayer p, ProceduralAlienEntity alien) { CompoundTag scan = new CompoundTag(); alien.addAdditionalSaveData(scan); scan.putFloat("ScannedHealth", alien.getHealth()); scan.putFloat("ScannedMaxHealth", alien.getMaxHealth()); scan.putDouble("ScannedScale", alien.getScale()); scan.putString("Habitat", UniverseRegistry.catalog() == null ? p.level().dimension().location().toString() : UniverseRegistry.entry(UniverseTravel.planet(p)).spec().name()); for (String key : List.of("Brain", "ArmorItems", "HandItems", "ArmorDropChances", "HandDropChances", "Leash", "Passengers")) scan.remove(key); DiscoveryWorlds.at(p, scan, alien.position(), null); scan.putString("Id", DiscoveryData.alien(alien.discoverySeed())); scan.putString("Category", prehistoric(scan) ? "prehistoric" : "alien"); scan.putString("Name", alien.getSpeciesName()); return scan; }
    /**
     * BodyPlan values 22 to 37 count as prehistoric; 38 and above do not.
     */
    public static boolean prehistoric(CompoundTag scan) { return scan.getInt("BodyPlan") >= 22 && scan.getInt("BodyPlan") < 38; }
    /**
     * Plant ids come from genome seed and generation, so blocks with equal genomes share one
     * discovery.
     */
    public static void plant(ServerPlayer p, FloraBlockEntity be) { FloraGenome g = be.genome(); CompoundTag scan = be.scan(); DiscoveryWorlds.at(p, scan, null, be.getBlockPos()); observed(p, DiscoveryData.plant(g.seed(), g.generation()), "plant", g.name(), scan, true); }
    /**
     * Full terrain record along the player's look direction.
     */
    public static CompoundTag terrain(ServerPlayer p) { return terrain(p, true); }
    /**
     * Uses the id-only lookup, which skips building the full body record; an empty string means no
     * target.
     */
    public static String terrainId(ServerPlayer p) { CompoundTag t = terrain(p, false); return t == null ? "" : t.getString("Id"); }
    /**
     * With full false only the Id is filled, which is enough for callers that compare ids.
     */
    private static CompoundTag terrainRecord(ServerPlayer p, UniverseRegistry.Entry e, boolean full) { if (full) return body(p, e); CompoundTag t = new CompoundTag(); t.putString("Id", DiscoveryData.body(e.spec().id())); return t; }
    /**
     * Default terrain check is a 32-block ray along the look angle.
     */
    private static CompoundTag terrain(ServerPlayer p, boolean full) { return terrain(p, full, p.getLookAngle(), 32); }
    /**
     * Returns null without a universe catalog or when the ray misses blocks; fluids stop this ray,
     * unlike the telescope ray. The system property only turns on debug logging of the hit.
     */
    static CompoundTag terrain(ServerPlayer p, boolean full, Vec3 direction, double range) { if (UniverseRegistry.catalog() == null) return null; Vec3 eye = p.getEyePosition(); BlockHitResult hit = OpticalRaycast.clip(p.level(), eye, eye.add(direction.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p); if (Boolean.getBoolean("stellarascent.hugeClientCamera")) StellarAscent.LOGGER.info("CAMERA TERRAIN hit={} pos={} location={} state={}", hit.getType(), hit.getBlockPos(), hit.getLocation(), p.level().getBlockState(hit.getBlockPos())); if (hit.getType() != HitResult.Type.BLOCK) return null;
        // A frozen specimen block yields a prehistoric record rebuilt from its DNA through a
        // temporary entity; id-only calls skip the entity.
        if (p.level().getBlockEntity(hit.getBlockPos()) instanceof FrozenSpecimen frozen) { CompoundTag dna = frozen.dna(); CompoundTag scan = new CompoundTag(); String id = Genomes.discoveryId(dna); if (full) { ProceduralAlienEntity animal = ModEntities.PROCEDURAL_ALIEN.get().create(p.level()); animal.applyDna(dna); animal.addAdditionalSaveData(scan); scan.putString("Category", "prehistoric"); scan.putString("Name", Genomes.name(dna)); scan.putBoolean("Frozen", true); DiscoveryWorlds.at(p, scan, null, hit.getBlockPos()); } scan.putString("Id", id); return scan; }
        // Checks, in order, habitat at the hit block, then a retained habitat, asteroid scenes and
        // finally the current planet.
        HugeWorldRuntime.Habitat h = HugeEcology.atBlock(p.serverLevel(), hit.getBlockPos());
        // If no habitat is registered at the block, the block's sub-level plot is matched to a
        // retained habitat whose scene body is that sub-level.
        if (h == null) { SubLevelContainer container = SubLevelContainer.getContainer(p.level()); LevelPlot plot = container != null && container.inBounds(hit.getBlockPos()) ? container.getPlot(new ChunkPos(hit.getBlockPos())) : null; if (plot != null) h = HugeWorldRuntime.retainedHabitats(p.serverLevel()).stream().filter(v -> v.scene().body() == plot.getSubLevel()).findFirst().orElse(null); }
        // Full habitat records also include the biome under the hit block, which celestial later
        // stores as its own discovery.
        if (h != null) { CompoundTag scan = terrainRecord(p, UniverseRegistry.entry(h.planet()), full); if (full) scan.put("TerrainBiome", BiomeSurvey.scan(p, h, hit.getBlockPos())); return scan; }
        // A hit inside a sub-level plot not tied to a habitat is looked up among active asteroid
        // scenes by sub-level; the current travel target is preferred when its seed matches,
        // otherwise targets in the player's system are searched. No match gives null.
        SubLevelContainer container = SubLevelContainer.getContainer(p.level()); if (container != null && container.inBounds(hit.getBlockPos())) { LevelPlot plot = container.getPlot(new ChunkPos(hit.getBlockPos())); if (plot == null) return null; for (AsteroidScenes.Scene scene : AsteroidScenes.active()) { if (scene.body != plot.getSubLevel()) continue; UniverseSavedData data = UniverseSavedData.get(p.serverLevel()); AsteroidCatalog.Target current = AsteroidTravel.current(p); if (current != null && current.seed() == scene.seed) return RockDiscovery.scan(data, current); for (AsteroidCatalog.Target target : AsteroidCatalog.targets(data, UniverseTravel.system(p))) if (target.seed() == scene.seed) return RockDiscovery.scan(data, target); } return null; }
        // Any other block counts as the planet the player is on, except in huge worlds, in transit
        // or at a local asteroid.
        if (HugeWorldFormat.enabled(p.serverLevel()) || UniverseTravel.transit(p) || AsteroidTravel.local(p)) return null; return terrainRecord(p, UniverseRegistry.entry(UniverseTravel.planet(p)), full); }
    /**
     * Builds the full record for a catalogued body. Radius is converted to blocks as AU radius
     * times blocks per AU for the current world format. Stars get galactic orbit data in place of
     * the planetary orbit, and other bodies name their parent body. For planets and moons,
     * atmosphere, released air and the air still needed to reach a 0.2 ratio are added; in huge
     * worlds the air radius is the terrain cube's half extent.
     */
    public static CompoundTag body(ServerPlayer p, UniverseRegistry.Entry entry) { UniverseCatalog.BodySpec s = entry.spec(); CompoundTag t = new CompoundTag(); t.putString("Id", DiscoveryData.body(s.id())); t.putString("Category", s.kind().name().toLowerCase(Locale.ROOT)); t.putString("Name", s.name()); t.putString("BodyType", s.kind().name().toLowerCase(Locale.ROOT)); t.putBoolean("Celestial", true); t.putInt("PlanetId", entry.planet()); t.putInt("System", entry.system()); t.putInt("Body", entry.body()); DiscoveryWorlds.assign(t, entry); t.putLong("Seed", s.terrainSeed()); t.putString("SystemName", UniverseRegistry.catalog().system(entry.system()).name()); t.putDouble("Radius", StellarSizes.radiusAU(s, HugeWorldFormat.enabled(p.serverLevel())) * StellarSizes.blocksPerAU(HugeWorldFormat.enabled(p.serverLevel()))); t.putDouble("Mass", s.mass() / 3.0034900554444265e-6); t.putDouble("Orbit", s.orbitAU()); t.putDouble("Gravity", UniverseRegistry.surfaceGravity(entry.planet())); PlanetEnvironment env = PlanetEnvironment.of(s); double kelvin = StellarClimate.temperature(UniverseSavedData.get(p.serverLevel()), entry); t.putDouble("Pressure", TerraformAtmospheres.pressure(env)); t.putDouble("Temperature", kelvin); t.putString("Geology", env.geology().name().toLowerCase(Locale.ROOT)); t.putString("Fauna", env.fauna().name().toLowerCase(Locale.ROOT)); if (s.kind() == UniverseCatalog.Kind.PLANET || s.kind() == UniverseCatalog.Kind.MOON) AtmosphereSurvey.write(t, env, StellarClimate.gravity(s), kelvin, t.getDouble("Radius"), HugeWorldFormat.enabled(p.serverLevel())); if (s.kind() == UniverseCatalog.Kind.PLANET || s.kind() == UniverseCatalog.Kind.MOON) { BigInteger added = TerraformAtmospheres.get(p.serverLevel()).released(s.terrainSeed()); double airRadius = HugeWorldFormat.enabled(p.serverLevel()) ? HugeBody.terrain(s, WorldScale.HUGE).halfExtent() : t.getDouble("Radius"); double units = AtmosphereInventory.unitsPerAtmosphere(airRadius, Math.max(1e-6, StellarClimate.gravity(s))); t.putString("AtmosphereAir", added.toString()); t.putString("AirToBreathable", AtmosphereInventory.needed(env.pressure(), added, units, 0.2).toString()); } PlanetWeather.Summary weather = s.kind() == UniverseCatalog.Kind.STAR ? new PlanetWeather.Summary(false, "None (stellar surface)", "None", "None") : PlanetWeather.summary(env, kelvin, t.getDouble("Radius")); t.putBoolean("Clouds", weather.clouds()); t.putString("CloudCoverage", weather.coverage()); t.putString("WeatherCommon", weather.common()); t.putString("WeatherRare", weather.rare()); if (s.kind() == UniverseCatalog.Kind.STAR) { UniverseSavedData data = UniverseSavedData.get(p.serverLevel()); var galactic = data.galactic(); double time = data.seconds() + data.age(p.serverLevel().getGameTime()); var path = galactic.orbit(entry.system()); var trajectory = galactic.trajectory(entry.system(), time); t.putBoolean("GalacticOrbit", true); t.putDouble("Orbit", trajectory.position().length()); t.putDouble("OrbitLY", trajectory.position().length() / GalacticModel.LY); t.putDouble("OrbitYears", (Math.PI * 2.0 / path.omega()) / 438_000.0); t.putBoolean("DisturbedOrbit", galactic.disturbed().contains(entry.system())); t.putString("ParentId", "black_hole:" + path.galaxy().id()); t.putString("Parent", "Galaxy " + path.galaxy().id() + " centre"); } else if (s.parent() >= 0) t.putString("Parent", UniverseRegistry.catalog().system(entry.system()).bodies().get(s.parent()).name()); if (s.kind() == UniverseCatalog.Kind.PLANET || s.kind() == UniverseCatalog.Kind.MOON) MegafaunaScans.survey(p.serverLevel(), entry.planet(), t); return t; }
    /**
     * Galactic holes are named by galaxy; stellar remnants are linked to their planet entry and
     * drop the Galaxy key. The horizon is converted to blocks.
     */
    public static CompoundTag blackHole(GalacticState.Hole hole, boolean huge) { CompoundTag t = new CompoundTag(); t.putBoolean("Celestial", true); t.putString("Id", "black_hole:" + hole.galaxy()); t.putString("Category", "black_hole"); t.putString("BodyType", "black_hole"); t.putString("Name", StellarRemnants.name(hole.galaxy())); t.putString("SystemName", "Galaxy " + hole.galaxy()); t.putInt("Galaxy", hole.galaxy()); t.putLong("Seed", hole.galaxy()); if (StellarRemnants.stellar(hole.galaxy())) { UniverseRegistry.Entry e = UniverseRegistry.entry(StellarRemnants.planet(hole.galaxy())); t.putString("SystemName", UniverseRegistry.catalog().system(e.system()).name()); t.putInt("PlanetId", e.planet()); t.putInt("System", e.system()); t.putInt("Body", e.body()); t.remove("Galaxy"); } t.putDouble("Radius", hole.horizon() * StellarSizes.blocksPerAU(huge)); t.putDouble("MassSolar", hole.mass()); return t; }
    /**
     * A biome inside the scan is recorded first, without opening; the main record is made from a
     * copy without it, so the caller's tag keeps its biome.
     */
    public static void celestial(ServerPlayer p, CompoundTag scan, boolean open) { if (scan.contains("TerrainBiome")) { CompoundTag biome = scan.getCompound("TerrainBiome"); observed(p, biome.getString("Id"), "biome", biome.getString("Name"), biome, false); scan = scan.copy(); scan.remove("TerrainBiome"); } observed(p, scan.getString("Id"), scan.getString("Category"), scan.getString("Name"), scan, open); }
    /**
     * Structures are annotated here and again inside observed.
     */
    public static void structure(ServerPlayer p, CompoundTag scan, boolean open) { DiscoveryWorlds.annotate(p, scan); observed(p, scan.getString("Id"), "structure", scan.getString("Name"), scan, open); }

    /**
     * Distance along the ray to a sphere; a miss is signalled by positive infinity, which callers
     * below test for.
     */
    private static double entry(Vec3 delta, Vec3 direction, double radius) { return CelestialPicking.entry(delta, direction, radius); }

    /**
     * Falls back to the sky at zoom 1 when no terrain is in reach, turning the look angle into the
     * cosmic frame first.
     */
    public static String scannerTargetId(ServerPlayer p) { CompoundTag target = terrain(p, false); if (target == null) target = telescopeTarget(p, UniverseTravel.rotate(UniverseTravel.sceneToCosmic(p), p.getLookAngle()), 1); return target == null ? "" : target.getString("Id"); }
    /**
     * Same order as scannerTargetId, but returns the full record.
     */
    public static CompoundTag scannerTarget(ServerPlayer p) { CompoundTag terrain = terrain(p); return terrain != null ? terrain : telescopeTarget(p, UniverseTravel.rotate(UniverseTravel.sceneToCosmic(p), p.getLookAngle()), 1); }
    /**
     * Default zoom 32.
     */
    public static CompoundTag telescopeTarget(ServerPlayer p, Vec3 direction) { return telescopeTarget(p, direction, 32); }
    /**
     * Rejects directions whose squared length is not finite or not between 0.5 and 1.5, normalizes
     * the rest, then checks for local blocks before searching the sky.
     */
    public static CompoundTag telescopeTarget(ServerPlayer p, Vec3 direction, int zoom) {
        if (UniverseRegistry.catalog() == null || !Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 0.5 || direction.lengthSqr() > 1.5) return null; direction = direction.normalize();
        // The cosmic direction is rotated back into the scene to raycast; any block hit within the
        // zoom's range blocks the view, while fluids are ignored.
        Vec3 eye = p.getEyePosition(); Vec3 sceneDirection = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(p).conjugate(), direction); BlockHitResult obstruction = OpticalRaycast.clip(p.level(), eye, eye.add(sceneDirection.scale(ScopeLocalTargets.range(zoom))), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p); if (obstruction.getType() != HitResult.Type.MISS) return null;
        return cameraTarget(p, UniverseTravel.system(p), opticalObserver(p), direction, zoom);
    }
    /**
     * Casts a ray from an observer in system coordinates and keeps the candidate with the smallest
     * entry distance. Candidates are checked in turn: system bodies, neighbouring stars,
     * catalogued rocks, belt rocks, black holes and megafauna, with distant stars and nebulae
     * tried only if none of those hit. Zoom is limited to 1 to 1,000,000,000 and shrinks the
     * minimum hit radius used for small targets.
     */
    public static CompoundTag cameraTarget(ServerPlayer p, int system, Vec3 observer, Vec3 direction, int zoom) {
        if (UniverseRegistry.catalog() == null || system < 0 || !Double.isFinite(observer.lengthSqr()) || !Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 0.5 || direction.lengthSqr() > 1.5) return null; direction = direction.normalize(); zoom = Math.clamp(zoom, 1, 1_000_000_000);
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel()); long tick = p.serverLevel().getGameTime(); double closest = Double.POSITIVE_INFINITY; CompoundTag target = null;
        // Skips black-hole bodies, bodies with no mass and bodies the observer is inside (under
        // 98% of radius). In huge worlds non-stars are cubes, so the entry test uses the planet's
        // spin; the tiny distance-based padding keeps far bodies hittable.
        for (UniverseRegistry.Entry e : UniverseRegistry.inSystem(system)) { if (StellarRemnants.blackHole(e.spec(), data.seconds())) continue; var state = data.bodyNow(system, e.body(), tick); if (state.mass() <= 0) continue; Vec3 delta = CollisionPhysics.position(state).subtract(observer); double radius = StellarSizes.radiusAU(e.spec(), data.hugeWorld()); if (delta.length() < radius * 0.98) continue; double distance; if (data.hugeWorld() && e.spec().kind() != UniverseCatalog.Kind.STAR) { var spin = HugePlanetDynamics.orientation(p.serverLevel(), e.planet(), tick); distance = CameraLockGeometry.cubeEntry(new Vector3d(direction.x, direction.y, direction.z), new Vector3d(delta.x, delta.y, delta.z), radius, spin, 1e-10); } else distance = entry(delta, direction, radius + delta.length() * 1e-10); if (distance < closest) { closest = distance; target = body(p, e); } }
        // Neighbouring systems contribute only body 0, placed by the offset between system
        // centres; their padding is 1e-7 of the distance.
        for (int other : data.nearby(system, observer.x, observer.y, observer.z)) { Vec3 offset = CollisionPhysics.position(data.center(other)).subtract(CollisionPhysics.position(data.center(system))); UniverseRegistry.Entry e = UniverseRegistry.find(other, 0); Vec3 delta = offset.add(CollisionPhysics.position(data.bodyNow(other, 0, tick))).subtract(observer); double distance = entry(delta, direction, StellarSizes.radiusAU(e.spec(), data.hugeWorld()) + delta.length() * 1e-7); if (distance < closest) { closest = distance; target = body(p, e); } }
        // Rock radii are scaled by a fixed divisor, with a floor of 0.004/zoom of the distance: at
        // zoom 1 a rock 100 units away is hit within 0.4, at zoom 40 within 0.01.
        for (AsteroidCatalog.Target rock : MeteorCatalog.nearby(data, system, observer, observer.add(direction.scale(100.0)))) { Vec3 delta = rock.position(data.age(tick)).subtract(observer); double distance = entry(delta, direction, Math.max(rock.radius() / 4.508364648312666e6, delta.length() * 0.004 / zoom)); if (distance < closest) { closest = distance; target = RockDiscovery.scan(data, rock); } }
        // Belt scan starts at body 1, so body 0 is never a belt anchor.
        for (int body = 1; body < data.catalog().system(system).bodies().size(); body++) {
            // A belt whose reach sphere the ray misses is skipped before generating its rocks.
            var anchor = data.bodyNow(system, body, tick); if (anchor.mass() <= 0) continue; double reach = MeteorField.reach(data.catalog(), system, body, data.hugeWorld()); if (entry(CollisionPhysics.position(anchor).subtract(observer), direction, reach) == Double.POSITIVE_INFINITY) continue;
            // Removed belt slots are skipped; each visible rock is turned into a catalogue target
            // at the current time before testing.
            for (MeteorField.Rock rock : MeteorField.visualPopulation(MeteorField.visualField(data.catalog(), system, body, data.hugeWorld()))) { if (data.beltRemoved(system, rock.slot())) continue; AsteroidCatalog.Target candidate = MeteorCatalog.target(system, rock, anchor, data.seconds() + data.age(tick)); Vec3 delta = CollisionPhysics.position(candidate.state()).subtract(observer); double distance = entry(delta, direction, Math.max(candidate.radius() / 4.508364648312666e6, delta.length() * 0.004 / zoom)); if (distance < closest) { closest = distance; target = RockDiscovery.scan(data, candidate); } }
        }
        // Galactic holes are tested in the absolute frame of system centre plus observer, with a
        // minimum radius of 2.6 horizons or 0.0015/zoom of the distance.
        Vec3 absoluteEye = CollisionPhysics.position(data.center(system)).add(observer); for (var hole : data.galactic().nearby(absoluteEye, data.seconds() + data.age(tick))) { Vec3 delta = hole.position().subtract(absoluteEye); double distance = entry(delta, direction, Math.max(hole.horizon() * 2.6, delta.length() * 0.0015 / zoom)); if (distance < closest) { closest = distance; target = blackHole(hole, data.hugeWorld()); } }
        // Local remnant holes use the observer-relative frame with the same radius rule.
        for (var hole : StellarRemnants.local(data, system, tick)) { Vec3 delta = hole.position().subtract(observer); double distance = entry(delta, direction, Math.max(hole.horizon() * 2.6, delta.length() * 0.0015 / zoom)); if (distance < closest) { closest = distance; target = blackHole(hole, data.hugeWorld()); } }
        // Megafauna may be in the current system or any nearby one; they win only if nearer than
        // the best hit so far.
        HashSet<Integer> systems = new HashSet<>(); systems.add(system); for (int other : data.nearby(system, observer.x, observer.y, observer.z)) systems.add(other); MegafaunaScans.Hit giant = MegafaunaScans.target(p, direction, systems); if (giant != null && giant.distance() < closest) { closest = giant.distance(); target = giant.scan(); }
        // Nothing close: try distant stars, then nebulae. Sky coordinates are in light years (63241.077 AU each).
        if (target == null) { Vec3 absolute = CollisionPhysics.position(data.center(system)).add(observer).scale(1.581250743089021e-05); DistantSky.View sky = SKIES.computeIfAbsent(p, k -> new DistantSky()).view(data.catalog(), absolute, data.galactic().epoch()); Map<Integer, Vec3> centers = sky.galaxyPositions(Math.max(0.0, data.seconds() - data.galactic().epoch()));
            // Distant stars skip the current system and invisible galaxies. Megafauna near a star
            // are searched only when a 1e6-radius ray test passes, and a star is taken only if its
            // central body still has mass.
            for (DistantSky.Star star : sky.stars()) { if (star.system() == system || DistantSky.visibility(star.galaxy().distanceTo(absolute)) <= 0.0) continue; Vec3 delta = sky.starPosition(star, data.seconds(), centers).subtract(absolute).scale(GalacticModel.LY); if (MegafaunaScans.ray(delta, direction, 1e6) < closest) { MegafaunaScans.Hit distant = MegafaunaScans.target(p, direction, Set.of(star.system(), system)); if (distant != null && distant.distance() < closest) { closest = distant.distance(); target = distant.scan(); } } double distance = entry(delta, direction, delta.length() * Math.max(1e-10, 0.004 / zoom)); if (distance < closest) { UniverseRegistry.Entry e = UniverseRegistry.find(star.system(), 0); if (data.bodyNow(e.system(), 0, tick).mass() > 0.0) { closest = distance; target = body(p, e); } } } }
        // Nebulae: galaxies farther than 8.56e6 are skipped, each cloud is rotated by angular
        // speed times elapsed time, and a 12,000 sphere around the cloud is tested before its
        // wisps. Wisp distances are multiplied by GalacticModel.LY so they compare with earlier
        // candidates.
        if (target == null) { Vec3 absolute = absoluteEye.scale(1.581250743089021e-05); double time = data.seconds() + data.age(tick); double elapsed = Math.max(0.0, time - data.galactic().epoch()); DistantSky.View sky = SKIES.computeIfAbsent(p, k -> new DistantSky()).view(data.catalog(), absolute, data.galactic().epoch()); for (DistantSky.Galaxy galaxy : sky.galaxies()) { Vec3 center = galaxy.position(elapsed).subtract(absolute); if (center.length() > 8.56e6) continue; List<NebulaField.Cloud> clouds = NEBULAE.clouds(data.seed(), galaxy.id()); for (int index = 0; index < clouds.size(); index++) { NebulaField.Cloud cloud = clouds.get(index); double angle = cloud.angularSpeed() * elapsed; double c = Math.cos(angle); double sn = Math.sin(angle); Vec3 origin = center.add(NebulaField.rotate(cloud.center(), c, sn)); if (NebulaField.visibility(origin.length()) <= 0.0 || !Double.isFinite(entry(origin, direction, 12_000.0))) continue; for (NebulaField.Wisp wisp : cloud.wisps()) { double distance = entry(origin.add(NebulaField.rotate(wisp.offset(), c, sn)), direction, wisp.radius()) * GalacticModel.LY; if (distance < closest) { closest = distance; target = nebula(data.seed(), galaxy.id(), index, cloud); } } } } }
        // Null means nothing was hit.
        return target;
    }
    /**
     * ExtentLY is twice the largest offset-plus-radius over the wisps, 0 with none: wisps at (3,1)
     * and (1,4) give 2×5 = 10. The name shows the index plus one.
     */
    public static CompoundTag nebula(long seed, int galaxy, int index, NebulaField.Cloud cloud) { CompoundTag t = new CompoundTag(); t.putBoolean("Celestial", true); t.putString("Id", "nebula:" + galaxy + ":" + index); t.putString("Category", "nebula"); t.putString("BodyType", "nebula"); t.putString("Name", "Nebula " + galaxy + "-" + (index + 1)); t.putString("SystemName", "Galaxy " + galaxy); t.putInt("Galaxy", galaxy); t.putInt("CloudIndex", index); t.putLong("Seed", seed); t.putDouble("ExtentLY", cloud.wisps().stream().mapToDouble(w -> w.offset().length() + w.radius()).max().orElse(0) * 2); t.putDouble("OrbitLY", cloud.center().length()); return t; }

    /**
     * Adds the eye offset, rotated into the cosmic frame and converted from blocks by flight scale
     * over blocks per AU, to the player's observer position.
     */
    private static Vec3 opticalObserver(ServerPlayer p) { return UniverseTravel.observer(p).add(UniverseTravel.rotate(UniverseTravel.sceneToCosmic(p), p.getEyePosition().subtract(p.position())).scale(UniverseTravel.flightSceneScale(p) / UniverseTravel.blocksPerAU(p))); }

    /**
     * Keeps a previously scoped asteroid selected while the view still follows it. Returns null
     * unless the previous record is an asteroid, the direction is unit length within 0.01, the
     * rock resolves in the player's system, and the line of sight is clear.
     */
    private static CompoundTag lockedScopeRock(ServerPlayer p, Vec3 direction, int zoom, CompoundTag previous, CompoundTag selected) {
        if (!previous.getString("Category").equals("asteroid") || !Double.isFinite(direction.lengthSqr()) || Math.abs(direction.lengthSqr() - 1.0) > 0.01) return null;
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel()); AsteroidCatalog.Target rock = RockDiscovery.resolve(data, previous);
        if (rock == null || rock.system() != UniverseTravel.system(p)) return null;
        Vec3 eye = p.getEyePosition(); Vec3 local = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(p).conjugate(), direction); if (OpticalRaycast.clip(p.level(), eye, eye.add(local.scale(ScopeLocalTargets.range(zoom))), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p).getType() != HitResult.Type.MISS) return null;
        // The match uses the rock's velocity relative to the observer: transit velocity in flight,
        // otherwise the current planet's. A different selected target breaks the lock if it is not
        // an asteroid or is nearer than the locked rock's near surface.
        Vec3 delta = rock.position(data.age(p.serverLevel().getGameTime())).subtract(opticalObserver(p)); double radius = rock.radius() / 4.508364648312666e6; Vec3 observerVelocity = UniverseTravel.transit(p) ? UniverseTravel.velocity(p) : CollisionPhysics.velocity(data.bodyNow(rock.system(), UniverseRegistry.entry(UniverseTravel.planet(p)).body(), p.serverLevel().getGameTime())); if (!ScopeRockLock.matches(delta, rock.velocity(data.age(p.serverLevel().getGameTime())).subtract(observerVelocity), direction, radius, zoom)) return null; if (selected != null && !selected.getString("Id").equals(previous.getString("Id"))) { if (!selected.getString("Category").equals("asteroid")) return null; AsteroidCatalog.Target other = RockDiscovery.resolve(data, selected); if (other != null && other.position(data.age(p.serverLevel().getGameTime())).distanceTo(opticalObserver(p)) < delta.length() - radius) return null; }
        // A body's core blocks the lock when the observer is outside that body's half extent and
        // the segment to the rock passes through it, tested in the body's rotating frame.
        Vec3 observer = opticalObserver(p); Vec3 endpoint = observer.add(direction.scale(delta.length())); for (UniverseRegistry.Entry body : UniverseRegistry.inSystem(rock.system())) { var state = data.bodyNow(rock.system(), body.body(), p.serverLevel().getGameTime()); if (state.mass() <= 0) continue; Vec3 center = CollisionPhysics.position(state); double half = StellarSizes.radiusAU(body.spec(), data.hugeWorld()); var inverse = data.hugeWorld() ? HugePlanetDynamics.orientation(p.serverLevel(), body.planet(), p.serverLevel().getGameTime()).conjugate() : UniverseFrames.surfaceToCosmic(body.planet(), p.serverLevel().getGameTime()).conjugate(); Vector3d localEye = inverse.transform(new Vector3d(observer.x - center.x, observer.y - center.y, observer.z - center.z)); Vector3d localEnd = inverse.transform(new Vector3d(endpoint.x - center.x, endpoint.y - center.y, endpoint.z - center.z)); if (Math.max(Math.abs(localEye.x), Math.max(Math.abs(localEye.y), Math.abs(localEye.z))) > half && CreatureOcclusion.blockedByCore(localEye, localEnd, half)) return null; }
        // A fresh scan is returned so position-dependent fields are current.
        return RockDiscovery.scan(data, rock);
    }

    /**
     * Needs the scanner in the off hand while the telescope is in use; otherwise all scope state
     * is cleared. Local targets come first, then a hinted asteroid, then the sky; a lock held
     * within 40 ticks can override the pick. Progress adds elapsed ticks, at most 10 per call, up
     * to 40: calls every 5 ticks reach 40 after eight more calls. Looking away for over 40 ticks
     * resets it. At 40 the scan completes once, stops the telescope and opens the record.
     */
    private static void scope(ServerPlayer p, Vec3 direction, int zoom, String hint, long rockId) { CompoundTag state = p.getPersistentData(); if (!p.getOffhandItem().is(ModItems.ALIEN_SCANNER.get()) || !p.isUsingItem() || !p.getUseItem().is(ModItems.TELESCOPE.get())) { state.remove("StellarScopeTarget"); state.remove("StellarScopeRecord"); send(p, "scope", new CompoundTag()); return; } long tick = p.serverLevel().getGameTime(); CompoundTag target = ScopeLocalTargets.pick(p, direction, zoom); if (target == null && hint.startsWith("asteroid:")) { try { long seed = Long.parseUnsignedLong(hint.substring(9), 16); UniverseSavedData data = UniverseSavedData.get(p.serverLevel()); AsteroidCatalog.Target candidate = AsteroidCatalog.find(data, UniverseTravel.system(p), rockId, seed); if (candidate != null) target = lockedScopeRock(p, direction, zoom, RockDiscovery.scan(data, candidate), null); } catch (NumberFormatException ignored) { } } if (target == null) target = telescopeTarget(p, direction, zoom); if (tick - state.getLong("StellarScopeLast") <= 40) { CompoundTag locked = lockedScopeRock(p, direction, zoom, state.getCompound("StellarScopeRecord"), target); if (locked != null) target = locked; } String id = target == null ? "" : target.getString("Id"); if (id.isEmpty()) { send(p, "scope", new CompoundTag()); if (tick - state.getLong("StellarScopeLast") > 40) { state.remove("StellarScopeTarget"); state.remove("StellarScopeRecord"); } return; } boolean same = id.equals(state.getString("StellarScopeTarget")) && tick - state.getLong("StellarScopeLast") <= 40; int progress = same ? Math.min(40, state.getInt("StellarScopeProgress") + Math.clamp(tick - state.getLong("StellarScopeLast"), 0, 10)) : 0; if (!same) { state.putString("StellarScopeTarget", id); state.putLong("StellarScopeStart", tick); state.remove("StellarScopeDone"); } state.putLong("StellarScopeLast", tick); state.putInt("StellarScopeProgress", progress); state.put("StellarScopeRecord", target.copy()); CompoundTag reply = new CompoundTag(); reply.putString("Id", id); reply.putString("Name", DiscoveryData.get(p).name(id, target.getString("Name"))); reply.putInt("Progress", progress); reply.putBoolean("Known", DiscoveryData.get(p).known(id)); send(p, "scope", reply); if (progress >= 40 && !state.getBoolean("StellarScopeDone")) { state.putBoolean("StellarScopeDone", true); send(p, "scan_complete", new CompoundTag()); p.stopUsingItem(); celestial(p, target, true); } }
    private DiscoveryService() { }
}
