/*
 * Runs a staged, tick-driven client scenario on the integrated server that checks megafauna
 * scanning, discovery screens, saved discoveries, debris networking and a long-range telescope
 * scan, writing screenshots along the way. The client calls tick once per frame tick: it returns
 * true when the last stage passes and throws when a check fails or a stage runs too long. Work
 * that needs the server is queued through server(), and the server thread hands back results in
 * the volatile fields failure, ready, verified, whale, worm and scopeBefore. Stages must run in
 * order, because later stages read the creature UUIDs and the flags set by earlier server tasks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.AlienFoods;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.discovery.FoodProfile;
import com.obrolio.stellarascent.world.discovery.MegafaunaScans;
import com.obrolio.stellarascent.world.huge.NativeMegafauna;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.ProceduralLife;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity;

import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public final class MegafaunaScannerValidation {
/**
 * Set on the server thread when a queued task throws, then rethrown at the start of the next
 * client tick, so a failed server-side require stops the whole scenario.
 */
private static volatile Throwable failure;
/**
 * UUIDs of the spawned whale and worm, written on the server thread and read by the client for
 * aiming and scan checks.
 */
private static volatile UUID whale;
private static volatile UUID worm;
/**
 * Set by a server spawn task once its creature exists; stages 1 and 3 wait on it, and it is
 * cleared before the worm is spawned.
 */
private static volatile boolean ready;
/**
 * Set by verify() and by the stage 9 telescope check, and cleared between those uses.
 */
private static volatile boolean verified;
/**
 * Client-thread only. ticks counts ticks since the last stage change, and most transitions reset
 * it to 0, so every tick-numbered check below is relative to its stage's start.
 */
private static int stage;
private static int ticks;
/**
 * Number of ticks in which the player was actually using the held item during a scan; checked
 * against a minimum of 10.
 */
private static int animated;
/**
 * Ensures each scan presses use only once.
 */
private static boolean started;
/**
 * The whale record's "Last" value taken just before the telescope flight; stage 9 requires a
 * larger value afterwards.
 */
private static volatile long scopeBefore;

private MegafaunaScannerValidation() {
}

/**
 * Advances at most one step of the state machine per call and returns true only when the final
 * stage passes.
 */
public static boolean tick(Minecraft mc) {
if (failure != null) throw new IllegalStateException("Megafauna scanner fixture", failure);
// Ticks spent without a player or level, or while the universe is inactive or still entering, are
// not counted toward any stage.
if (mc.player == null || mc.level == null || !ClientUniverse.active() || ClientUniverse.entering()) return false;
// Keeps the game running without focus and with the GUI drawn, so the screenshots show the
// screens.
mc.options.pauseOnLostFocus = false;
mc.options.hideGui = false;
ticks++;
// Waits more than 100 counted ticks and for a local huge world before the server does the setup.
if (stage == 0 && ticks > 100 && ClientHugeWorld.local()) {
stage = 1;
ticks = 0;
server(mc, () -> prepare(player(mc)));
}
// Keeps aiming and scanning each tick until a DiscoveryScreen with a preview opens; only then is
// the item released and the stage moved on.
if (stage == 1 && ready) {
scan(mc, whale);
if (mc.screen instanceof DiscoveryScreen s && s.preview() != null) {
release(mc);
stage = 2;
ticks = 0;
}
}
// 25 ticks after the screen opens, the scan must be known client-side and must have animated for
// more than 10 ticks.
if (stage == 2 && ticks == 25) {
require(DiscoveryClient.known(MegafaunaScans.id(whale)), "actual held whale scan");
require(animated > 10, "sustained valid scan animation");
capture(mc, "dev65-whale-record.png");
checkPortrait(mc);
}
// Closes the screen and resets the per-scan state (ready, started, animated) so that the worm scan
// starts fresh.
if (stage == 2 && ticks == 45) {
mc.setScreen(null);
stage = 3;
ticks = 0;
ready = false;
started = false;
animated = 0;
server(mc, () -> spawnWorm(player(mc)));
}
if (stage == 3 && ready) {
scan(mc, worm);
if (mc.screen instanceof DiscoveryScreen s && s.preview() != null) {
release(mc);
stage = 4;
ticks = 0;
}
}
if (stage == 4 && ticks == 25) {
require(DiscoveryClient.known(MegafaunaScans.id(worm)), "actual held worm scan");
require(animated > 10, "worm scan sustained");
capture(mc, "dev65-worm-record.png");
checkPortrait(mc);
}
if (stage == 4 && ticks == 45) {
mc.setScreen(null);
stage = 5;
ticks = 0;
// On the server, the home planet's body report must count both whales and world eaters; celestial
// then opens that report on the client for the screenshot at tick 35.
server(mc, () -> {
ServerPlayer p = player(mc);
CompoundTag home = DiscoveryService.body(p, UniverseRegistry.entry(UniverseTravel.planet(p)));
require(home.getInt("SpaceWhales") > 0 && home.getInt("WorldEaters") > 0, "home scan reports both inhabitants");
DiscoveryService.celestial(p, home, true);
});
}
if (stage == 5 && ticks == 35) capture(mc, "dev65-planet-warning.png");
if (stage == 5 && ticks == 55) {
mc.setScreen(null);
stage = 6;
ticks = 0;
server(mc, () -> {
ServerPlayer p = player(mc);
// The body at index 0 of the player's system must report a galactic orbit larger than 1000 and a
// finite, positive period before its screen is opened.
CompoundTag star = DiscoveryService.body(p, UniverseRegistry.find(UniverseTravel.system(p), 0));
require(star.getBoolean("GalacticOrbit") && star.getDouble("OrbitLY") > 1000.0
&& Double.isFinite(star.getDouble("OrbitYears")) && star.getDouble("OrbitYears") > 0.0,
	"star has physical galactic orbit");
DiscoveryService.celestial(p, star, true);
});
}
// Scrolls the open star screen by -3.5 at x = width - 60 before the tick 35 screenshot.
if (stage == 6 && ticks == 25 && mc.screen instanceof DiscoveryScreen s)
s.mouseScrolled(s.width - 60, 180, 0, -3.5);
if (stage == 6 && ticks == 35) capture(mc, "dev65-star-orbit.png");
if (stage == 6 && ticks == 55) {
mc.setScreen(null);
stage = 7;
ticks = 0;
server(mc, () -> verify(player(mc)));
}
// Waits for verify() and more than 50 more ticks so that the debris pages can arrive; 600 matches
// the number of projectiles verify() fires.
if (stage == 7 && verified && ticks > 50) {
require(ClientImpacts.shards().size() >= 600, "all debris pages reached native client");
stage = 8;
ticks = 0;
verified = false;
server(mc, () -> {
ServerPlayer p = player(mc);
StellarSpaceWhaleEntity w = (StellarSpaceWhaleEntity) ProceduralLife.creature(whale);
StellarCreaturePacket r = w.snapshot();
var data = UniverseSavedData.get(p.serverLevel());
var entry = UniverseRegistry.entry(r.planet());
// The whale's offset in blocks is divided by blocksPerAU to give AU and added to the planet
// centre; the added offset is 100 whale radii along the same outward direction, so the player
// starts beyond the whale, on the side away from the planet.
Vec3 point = MegafaunaScans.center(p, entry).add(MegafaunaScans.whalePoint(r, p.serverLevel().getGameTime()).scale(1.0 / StellarSizes.blocksPerAU(true)));
Vec3 offset = MegafaunaScans.whalePoint(r, p.serverLevel().getGameTime()).normalize().scale(r.radius() * 100.0 / StellarSizes.blocksPerAU(true));
// Recorded before departure, so that only a scan made during the flight can raise it.
scopeBefore = DiscoveryData.get(p).record(MegafaunaScans.id(whale)).getLong("Last");
UniverseTravel.depart(p);
UniverseTravel.storeAsteroidPosition(p, point.add(offset), Vec3.ZERO);
UniverseService.send(p);
// The telescope goes in the main hand and the scanner in the off hand, so the stage 8 use is a
// telescope view with an off-hand scan.
p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TELESCOPE.get()));
p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
p.inventoryMenu.broadcastChanges();
// Runs the spaceflight command at permission level 4 from the player's own command source.
p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight 20");
});
}
// After flight starts, aims the free-flight camera at the whale and uses the telescope once; if
// the whale has no target yet, it retries every tick.
if (stage == 8 && ticks > 50 && ClientPilot.active()) {
Vec3 target = StellarCreatureClient.target(whale, mc.player.getEyePosition(), 1);
if (target != null) {
Vec3 d = target.subtract(mc.player.getEyePosition()).normalize();
// Yaw is atan2(-x, z) and pitch is -asin(y) of the unit direction; the clamp guards asin against
// rounding just past ±1. A target straight along +z gives yaw 0 and pitch 0, and one along +x
// gives yaw -90.
FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-d.x, d.z)),
	(float) -Math.toDegrees(Math.asin(Math.clamp(d.y, -1, 1))));
mc.options.keyUse.setDown(true);
mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
StellarTelescope.zoomBy(1.0);
stage = 9;
ticks = 0;
}
}
// At tick 90 it takes a screenshot and asks the server whether the whale record's "Last" value has
// increased.
if (stage == 9 && ticks == 90) {
capture(mc, "dev65-distant-whale-telescope.png");
server(mc, () -> {
ServerPlayer p = player(mc);
require(DiscoveryData.get(p).record(MegafaunaScans.id(whale)).getLong("Last") > scopeBefore,
	"actual telescope and offhand scan from millions of blocks away");
verified = true;
});
}
// Passes only after the server has confirmed the new scan and at least 105 ticks have gone by.
if (stage == 9 && ticks > 105 && verified) {
release(mc);
StellarAscent.LOGGER.info("MEGAFAUNA SCANNER PASSED: held whale/worm scans, actual models and drag/zoom, planetary hazards, galactic star orbit, cold recipe surveys, deaths of formerly non-dropping aliens, active food chemistry, save/load, 600 networked debris bodies and an actual offhand telescope scan from millions of blocks away");
return true;
}
// One timeout for every stage: 450 ticks since the last stage change.
if (ticks > 450) {
throw new IllegalStateException("Megafauna fixture timeout stage=" + stage + " started=" + started + " animated=" + animated);
}
return false;
}

/**
 * Re-aims at the creature every tick and presses use once, more than 30 ticks into the stage, so
 * that the view has time to settle; every later tick with the item in use adds to animated.
 */
private static void scan(Minecraft mc, UUID id) {
Vec3 target = StellarCreatureClient.target(id, mc.player.getEyePosition(), 1);
if (target == null) return;
aim(mc, target);
if (!started && ticks > 30) {
mc.options.keyUse.setDown(true);
mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
started = true;
}
if (mc.player.isUsingItem()) animated++;
}

/**
 * Runs on the server thread and only works when the stellarascent.hugeClientMegafaunaScan system
 * property is true. It sets creative flight at day time 6000 with clear weather, runs the flesh
 * and food checks, and spawns the whale last.
 */
private static void prepare(ServerPlayer p) {
require(Boolean.getBoolean("stellarascent.hugeClientMegafaunaScan"), "isolated fixture only");
ServerLevel l = p.serverLevel();
p.setGameMode(GameType.CREATIVE);
p.getAbilities().flying = true;
p.onUpdateAbilities();
l.setDayTime(6000);
l.setWeatherParameters(6000, 0, false, false);
p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
p.inventoryMenu.broadcastChanges();
int count = 0;
// A seed is tested only when its mixed random value gives nextInt(5) == 0; seeds keep rising until
// 12 have passed. Each accepted alien is killed at once and must drop flesh whose "Genome" tag
// equals its seed.
for (long seed = 0; count < 12; seed++) {
SplittableRandom r = new SplittableRandom(ProceduralUniverse.mix(seed ^ 0x666c6573683632L));
if (r.nextInt(5) != 0) continue;
ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(l);
alien.generateGenome(seed);
alien.setNoAi(true);
alien.setNoGravity(true);
alien.moveTo(p.getX() + 4, p.getY() + 4, p.getZ());
alien.getPersistentData().putBoolean("StellarCommandSpawn", true);
require(l.addFreshEntity(alien), "flesh specimen spawned");
alien.hurt(l.damageSources().genericKill(), 999999);
// An effectively final copy of seed so that the filter lambda can capture it.
long genome = seed;
List<ItemEntity> drops = l.getEntitiesOfClass(ItemEntity.class, alien.getBoundingBox().inflate(8),
	e -> e.getItem().is(ModItems.ALIEN_FLESH.get()) && e.getItem().getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
		net.minecraft.world.item.component.CustomData.EMPTY).copyTag().getLong("Genome") == genome);
require(!drops.isEmpty(), "formerly non-dropping genome now emits real flesh " + seed);
require(!FoodProfile.of(seed, false).effects().isEmpty(), "active flesh trait");
for (ItemEntity d : drops) d.discard();
count++;
}
// The cow starts at 3 health; the healing flesh must leave it at exactly 7, a gain of 4.
Cow eater = EntityType.COW.create(l);
eater.setHealth(3);
ProceduralAlienEntity donor = ModEntities.PROCEDURAL_ALIEN.get().create(l);
// Searches upward for the lowest seed whose effect list is exactly [HEALING], and the same for
// [POISON].
long good = 0, bad = 0;
while (!FoodProfile.of(good, false).effects().equals(List.of(FoodProfile.Effect.HEALING))) good++;
while (!FoodProfile.of(bad, false).effects().equals(List.of(FoodProfile.Effect.POISON))) bad++;
donor.generateGenome(good);
AlienFoods.flesh(donor, 1).finishUsingItem(l, eater);
require(eater.getHealth() == 7, "native healing food effect");
donor.generateGenome(bad);
AlienFoods.flesh(donor, 1).finishUsingItem(l, eater);
require(eater.hasEffect(net.minecraft.world.effect.MobEffects.POISON), "native poison food effect");
// Each giant type is killed beside the player and must drop flesh whose "DiscoveryId" matches its
// own megafauna id.
for (EntityType<? extends PathfinderMob> type : List.of(ModEntities.STELLAR_WHALE.get(), ModEntities.PLANET_EATER.get())) {
Mob giant = type.create(l);
giant.moveTo(p.getX() + 6, p.getY() + 4, p.getZ());
l.addFreshEntity(giant);
giant.hurt(l.damageSources().genericKill(), 999999);
List<ItemEntity> drops = l.getEntitiesOfClass(ItemEntity.class, giant.getBoundingBox().inflate(8),
	e -> e.getItem().is(ModItems.ALIEN_FLESH.get()) && e.getItem().getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
		net.minecraft.world.item.component.CustomData.EMPTY).copyTag().getString("DiscoveryId").equals(MegafaunaScans.id(giant.getUUID())));
require(!drops.isEmpty(), "giant has its own real flesh drop");
for (ItemEntity d : drops) d.discard();
}
// ready is set only after every check above has passed; if one throws, failure is set and ready
// stays false.
whale = ProceduralLife.spawnSpaceWhale(p).getUUID();
ready = true;
}

/**
 * Backdates the worm's "WormEpoch" by 105 ticks, then teleports the player, in flight, to the
 * habitat source point offset by (-30, 45, -30), converted from body space to scene space.
 */
private static void spawnWorm(ServerPlayer p) {
Mob w = ProceduralLife.spawnPlanetEater(p);
worm = w.getUUID();
w.getPersistentData().putLong("WormEpoch", p.serverLevel().getGameTime() - 105);
var h = com.obrolio.stellarascent.world.huge.HugeWorldRuntime.habitat(p);
var source = h.source(p.position()).offset(-30, 45, -30);
var at = h.frame().bodyToScene(h.bodyPoint(source));
p.connection.teleport(at.x, at.y, at.z, 0, 0);
p.getAbilities().flying = true;
p.onUpdateAbilities();
ready = true;
}

private static void verify(ServerPlayer p) {
ServerLevel l = p.serverLevel();
var data = UniverseSavedData.get(l);
DiscoveryData store = DiscoveryData.get(p);
// Saves the discovery data to a tag and reloads it, so the checks below read the loaded copy
// rather than the live one.
DiscoveryData saved = DiscoveryData.load(store.save(new CompoundTag(), p.registryAccess()), p.registryAccess());
require(saved.known(MegafaunaScans.id(whale)) && saved.known(MegafaunaScans.id(worm)), "persistent individual discoveries");
require(saved.page("alien", "recent", "", 0).getInt("Total") >= 2, "megafauna in alien filter");
boolean coldWhale = false, coldWorm = false;
// Walks systems 1 to 499 until both a whale planet and a worm planet have been seen, skipping
// stars; each planet must report its inhabitants from the terrain seed alone, without a scan.
for (int system = 1; system < 500 && (!coldWhale || !coldWorm); system++) for (var e : UniverseRegistry.inSystem(system)) {
if (e.spec().kind() == UniverseCatalog.Kind.STAR) continue;
NativeMegafauna recipe = NativeMegafauna.of(e.spec().terrainSeed());
if (!recipe.whale() && !recipe.worm()) continue;
CompoundTag scan = DiscoveryService.body(p, e);
if (recipe.whale()) { require(scan.getInt("SpaceWhales") > 0, "undiscovered whale known from seed"); coldWhale = true; }
if (recipe.worm()) { require(scan.getInt("WorldEaters") > 0, "undiscovered worm hazard known from seed"); coldWorm = true; }
}
require(coldWhale && coldWorm, "cold recipe coverage");
StellarSpaceWhaleEntity w = (StellarSpaceWhaleEntity) ProceduralLife.creature(whale);
StellarCreaturePacket r = w.snapshot();
var host = UniverseRegistry.entry(r.planet());
// Same AU conversion as stage 8; the telescope aimed from the observer at this point must pick
// this whale.
Vec3 cosmic = MegafaunaScans.center(p, host).add(MegafaunaScans.whalePoint(r, l.getGameTime()).scale(1.0 / StellarSizes.blocksPerAU(data.hugeWorld())));
Vec3 direction = cosmic.subtract(UniverseTravel.observer(p)).normalize();
CompoundTag scope = DiscoveryService.telescopeTarget(p, direction);
require(scope != null && scope.getString("Id").equals(MegafaunaScans.id(whale)), "same whale targeted optically through telescope");
// Moves the orbit epoch back by 7200 ticks so that the whale is elsewhere on its orbit, checks
// that it cannot be targeted there, and restores the epoch in finally even when the check throws.
long epoch = w.getPersistentData().getLong("OrbitEpoch");
try {
w.getPersistentData().putLong("OrbitEpoch", epoch - 7200);
Vec3 hidden = MegafaunaScans.center(p, host).add(MegafaunaScans.whalePoint(w.snapshot(), l.getGameTime()).scale(1.0 / StellarSizes.blocksPerAU(data.hugeWorld())));
var blocked = MegafaunaScans.target(p, hidden.subtract(UniverseTravel.observer(p)).normalize(), Set.of(UniverseTravel.system(p)));
require(blocked == null || !blocked.scan().getString("Id").equals(MegafaunaScans.id(whale)), "planet blocks optical scan of far-side whale");
} finally {
w.getPersistentData().putLong("OrbitEpoch", epoch);
}
var cloud = data.impacts(UniverseTravel.system(p));
// Fires 600 tiny projectiles at x = 30, 30.05 … 59.95, with y = 25; every one must be accepted
// into the system's impact cloud.
for (int i = 0; i < 600; i++) require(cloud.testProjectile(com.obrolio.stellarascent.universe.CollisionPhysics.state(1e-18,
	new Vec3(30 + i * .05, 25, 0), Vec3.ZERO), 1e-9, com.obrolio.stellarascent.universe.ImpactMaterial.rock(), data.seconds()), "no debris launch quota");
UniverseService.send(p);
verified = true;
}

/**
 * Drags on the portrait and scrolls it, then requires a changed yaw and a zoom above 1. The click
 * x is width/3 - 12 clamped to 110..170, plus 48; for a width of 480 that is 148 + 48 = 196, at y
 * 147.
 */
private static void checkPortrait(Minecraft mc) {
DiscoveryScreen s = (DiscoveryScreen) mc.screen;
var preview = s.preview();
float yaw = preview.portraitYaw();
int x = Math.max(110, Math.min(170, s.width / 3 - 12)) + 48, y = 147;
s.mouseClicked(x, y, 0);
s.mouseDragged(x + 19, y + 5, 0, 19, 5);
s.mouseReleased(x + 19, y + 5, 0);
s.mouseScrolled(x, y, 0, 1);
require(preview.portraitYaw() != yaw && preview.portraitZoom() > 1, "megafauna portrait rotates and zooms");
}

private static void release(Minecraft mc) {
mc.options.keyUse.setDown(false);
mc.gameMode.releaseUsingItem(mc.player);
}

/**
 * Pitch uses atan2 against the horizontal distance, so the direction needs no normalising; yaw
 * follows the same convention as the camera aim.
 */
private static void aim(Minecraft mc, Vec3 at) {
Vec3 d = at.subtract(mc.player.getEyePosition());
mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
mc.player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
}

/**
 * Maps the client player to its server player by UUID; this needs an integrated server.
 */
private static ServerPlayer player(Minecraft mc) {
return mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
}

/**
 * Queues the action on the server thread and stores any throwable in failure instead of letting it
 * reach the server, so the client reports it on its next tick.
 */
private static void server(Minecraft mc, Runnable action) {
mc.getSingleplayerServer().execute(() -> {
try {
action.run();
} catch (Throwable e) {
failure = e;
}
});
}

/**
 * Saves the current frame under the given name in the game directory; the result message is
 * ignored.
 */
private static void capture(Minecraft mc, String name) {
Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {
});
}

private static void require(boolean ok, String text) {
if (!ok) throw new IllegalStateException(text);
}
}
