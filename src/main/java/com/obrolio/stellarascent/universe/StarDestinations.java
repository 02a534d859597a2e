/*
 * Searches star catalogue addresses for the first star of a requested kind. Each Type pairs a
 * command shortcut and a display label with a required evolution stage. Some types add a mass or
 * temperature test, evaluated at a given universe time. find walks system addresses from a start
 * point, wrapping around, and stops at the first match or when its budget runs out.
 */
package com.obrolio.stellarascent.universe;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public final class StarDestinations {
    public enum Type {
        PROTOSTAR("protostar", "protostar", StellarEvolution.Stage.PROTOSTAR),
        MAIN_SEQUENCE("mainsequence", "main-sequence star", StellarEvolution.Stage.MAIN_SEQUENCE),
        RED_DWARF("reddwarf", "red dwarf", StellarEvolution.Stage.MAIN_SEQUENCE),
        YELLOW_DWARF("yellowdwarf", "yellow dwarf", StellarEvolution.Stage.MAIN_SEQUENCE),
        BLUE_STAR("bluestar", "blue star", StellarEvolution.Stage.MAIN_SEQUENCE),
        RED_GIANT("redgiant", "red giant", StellarEvolution.Stage.RED_GIANT),
        WHITE_DWARF("whitedwarf", "white dwarf", StellarEvolution.Stage.WHITE_DWARF),
        SUPERNOVA("supernova", "supernova", StellarEvolution.Stage.SUPERNOVA),
        NEUTRON_STAR("neutronstar", "neutron star", StellarEvolution.Stage.NEUTRON_STAR),
        BLACK_HOLE("blackhole", "stellar black hole", StellarEvolution.Stage.BLACK_HOLE);

        public final String shortcut;
        public final String label;
        public final StellarEvolution.Stage stage;

        Type(String shortcut, String label, StellarEvolution.Stage stage) {
            this.shortcut = shortcut;
            this.label = label;
            this.stage = stage;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Types are not exclusive: a main-sequence star at 5,500 K matches both MAIN_SEQUENCE and
         * YELLOW_DWARF. RED_DWARF tests the catalogue mass, while the other types test the current
         * temperature.
         */
        public boolean matches(UniverseCatalog.BodySpec star, double seconds) {
            if (star.kind() != UniverseCatalog.Kind.STAR) return false;
            StellarEvolution.View view = StellarEvolution.view(star, seconds);
            if (view.stage() != stage) return false;
            return switch (this) {
                case RED_DWARF -> star.mass() < 0.50;
                case YELLOW_DWARF -> view.temperature() >= 5_200.0 && view.temperature() < 6_000.0;
                case BLUE_STAR -> view.temperature() >= 10_000.0;
                case RED_GIANT -> view.temperature() <= 4_300.0;
                default -> true;
            };
        }
    }

    public record Match(int system, int body, UniverseCatalog.BodySpec star, int examined) {
    }

    static Match find(UniverseCatalog catalog, Type type, int start,
            double seconds, int budget) {
        if (start < 0 || start > UniverseCatalog.MAX_SYSTEM ||
                budget < 0 || !Double.isFinite(seconds) || seconds < 0) {
            throw new IllegalArgumentException("Invalid stellar search");
        }
        // Capping the budget at the modulus used below means a search visits each address at most
        // once before giving up.
        long examine = Math.min(budget, 67_108_799L);
        for (int offset = 0; offset < examine; offset++) {
            // Every 64 addresses the search checks for interruption, which is how
            // Future.cancel(true) stops a running search.
            if ((offset & 63) == 0 && Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            // Long arithmetic keeps start + offset from overflowing; for example, a start of
            // 67,108,798 with an offset of 1 wraps to system 0.
            int system = (int)(((long)start + offset) % 67_108_799L);
            // The first 16 systems come from the catalogue and every body in them is tested;
            // beyond that, each address yields one procedural star, reported as body 0.
            if (system < 16) {
                List<UniverseCatalog.BodySpec> bodies = catalog.system(system).bodies();
                for (int body = 0; body < bodies.size(); body++) {
                    if (type.matches(bodies.get(body), seconds)) {
                        // examined counts the addresses visited, including this one.
                        return new Match(system, body, bodies.get(body), offset + 1);
                    }
                }
            } else {
                UniverseCatalog.BodySpec star = ProceduralUniverse.star(
                        catalog.seed(), system, catalog.revision());
                if (type.matches(star, seconds)) {
                    return new Match(system, 0, star, offset + 1);
                }
            }
        }
        // Reached when no match is found within the budget, including a budget of 0.
        return null;
    }

    private StarDestinations() {
    }
}
