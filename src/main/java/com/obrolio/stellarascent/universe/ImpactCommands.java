/*
 * Registers the operator command stellarimpact. The bare command prints usage, status counts
 * debris, moonlets and craters in the player's current system, and launch fires a single-material
 * test projectile at a body. launch converts block units with the world's scale and aims along the
 * line from the target to the player. It starts the projectile outside the target's surface and
 * hands it to that system's CelestialImpacts, marking saved data dirty only on success.
 */
package com.obrolio.stellarascent.universe;

import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.DoubleArgumentType.getDouble;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class ImpactCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(OperatorCommands.literal("stellarimpact").executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal(
                    "/stellarimpact status | Creative destructive test: "
                            + "/stellarimpact launch <planet> <radius in blocks> <speed in blocks/sec> "
                            + "<rock|iron|diamond|ice> confirm "
                            + "— back up your world first."), false);
            return 1;
        }).then(OperatorCommands.literal("status").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
            CelestialImpacts cloud = data.impacts(UniverseTravel.system(p));
            long moons = cloud.fragments().stream().filter(CelestialImpacts.Fragment::moonlet).count();
            p.sendSystemMessage(Component.literal(
                    cloud.fragments().size() + " simulated debris bodies, " + moons
                            + " stable moonlets, " + cloud.craters().size()
                            + " persistent impact scars. Terrain damage processes only loaded chunks."
            ));
            return 1;
        })).then(OperatorCommands.literal("launch").requires(s -> s.hasPermission(2))
            .then(argument("planet", integer(0)).then(argument("radius", doubleArg(0.25, 25_000.0))
                .then(argument("speed", doubleArg(1.0, 1_000_000.0))
                    .then(argument("material", word()).suggests((c,b)->{for(String s:new String[]{"rock","iron","diamond","ice"})b.suggest(s);return b.buildFuture();})
                    .then(OperatorCommands.literal("confirm").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // Players who are not in creative mode are refused silently with result 0.
                if (!p.isCreative()) return 0;
                int id = getInteger(c, "planet");
                if (!UniverseRegistry.valid(id)) return 0;
                UniverseRegistry.Entry entry = UniverseRegistry.entry(id);
                UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
                OrbitalGravity.State target = data.bodyNow(entry.system(), entry.body(),
                        p.serverLevel().getGameTime());
                // Only bodies in the player's own system that have nonzero mass can be targeted.
                if (entry.system() != UniverseTravel.system(p) || target.mass() == 0) {
                    p.sendSystemMessage(Component.literal("Approach a surviving target in your current system first."));
                    return 0;
                }
                String material = getString(c, "material");
                ImpactMaterial.Element element;
                // valueOf accepts every Element name, so copper or gold also parse, although only
                // four names are suggested. Any other word returns 0 with no message.
                try { element = ImpactMaterial.Element.valueOf(material.toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException invalid) { return 0; }
                double[] fractions = new double[ImpactMaterial.Element.values().length];
                fractions[element.ordinal()] = 1;
                // The world's block scale: blocks per AU and Earth radius in blocks, taken from
                // the huge scale or from fixed constants.
                double units = HugeWorldRuntime.enabled(p) ? WorldScale.HUGE.blocksPerAU() : 4_508_364.648312666;
                double earthRadius = HugeWorldRuntime.enabled(p) ? WorldScale.HUGE.earthRadius() : 192.0;
                double radius = getDouble(c, "radius");
                // Dividing by blocks per AU gives the speed in AU per second.
                double speed = getDouble(c, "speed") / units;
                CelestialImpacts cloud = data.impacts(entry.system());
                Vec3 normal = OrbitalField.unit(UniverseTravel.observer(p)
                        .subtract(CollisionPhysics.position(target)));
                // A unit vector has squared length 1, so anything below 0.5 means no usable
                // direction, and +Y is used instead.
                if (normal.lengthSqr() < 0.5) normal = new Vec3(0, 1, 0);
                double r = radius / units;
                // Mass grows with the cube of the radius over Earth radius, so half the Earth
                // radius gives one eighth of the constant.
                double mass = 3.0034900554444265e-6 * Math.pow(radius / earthRadius, 3);
                Quaterniond spin = HugePlanetDynamics.orientation(
                        p.serverLevel(), id, p.serverLevel().getGameTime());
                Vector3d local = new Quaterniond(spin).conjugate().transform(
                        new Vector3d(normal.x, normal.y, normal.z));
                // Distance along the normal to a cube of half-size equal to the body radius,
                // measured in the spin frame. For local (0.6, 0.8, 0) it is radius / 0.8 = 1.25
                // radius; along an axis it is the radius itself.
                double surface = cloud.radius(entry.body()) / Math.max(Math.abs(local.x),
                        Math.max(Math.abs(local.y), Math.abs(local.z)));
                double gravity = 2.0578395782175846e-10 * target.mass() / (surface * surface);
                // From ImpactLaunch: at least 2048 blocks in AU, or else 12 times the speed plus
                // the smaller of half the surface distance and 72 times gravity.
                double approach = ImpactLaunch.approach(surface, speed, gravity, units);
                Vec3 start = CollisionPhysics.position(target).add(normal.scale(surface + r + approach));
                Vec3 omega = HugePlanetDynamics.angularVelocity(p.serverLevel(), id);
                // The projectile moves with the target and with its surface rotation at the aim
                // point, then adds the inward speed along -normal.
                Vec3 projectileVelocity = CollisionPhysics.velocity(target)
                        .add(omega.cross(normal.scale(surface))).subtract(normal.scale(speed));
                double age = data.age(p.serverLevel().getGameTime());
                // The state's position is start moved back by velocity times age, so straight-line
                // motion over age seconds reaches start. start is also passed along with the time
                // seconds() + age.
                if (!cloud.testProjectile(CollisionPhysics.state(mass,
                                start.subtract(projectileVelocity.scale(age)), projectileVelocity),
                        r, new ImpactMaterial(fractions), data.seconds() + age, start)) {
                    p.sendSystemMessage(Component.literal("Invalid projectile parameters; no projectile was created."));
                    return 0;
                }
                // Saved data is marked dirty only after the projectile has been accepted.
                data.setDirty();
                p.sendSystemMessage(Component.literal(
                        "Destructive test meteor launched towards " + entry.spec().name()
                                + ". This adds test mass and can permanently damage or destroy this body."));
                return 1;
            }))))))));
    }
    private ImpactCommands() {}
}
