/*
 * Fixed layout of 24 jets and the mixing of translation and turn commands into per-jet throttles.
 * Each jet pushes inward along one axis. allocate scores each jet, caps it at 1, and sums the
 * scaled forces and their torques into a Burn.
 */
package com.obrolio.stellarascent.world.oxygen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Twenty-four gas exits: eight corner pods around the pilot, each firing along all three axes. */
public final class JetpackNozzles {
    public static final double CENTER_Y = 1.126D;
    public record Nozzle(Vec3 position, Vec3 force) {
        public Vec3 exhaust() {return force.scale(-1D);}
        /**
         * Torques are taken about the point (0, CENTER_Y, 0).
         */
        public Vec3 lever() {return position.subtract(0, CENTER_Y, 0);}
        public double throttle(Vec3 command) {return Math.max(0D, force.dot(command));}
        public double demand(Vec3 translation, Vec3 turn) {
            Vec3 moment = lever().cross(force);
            // For the pod (+,+,+) z-jet, the lever is (0.65,0.30,0.50) and the moment is
            // (-0.30,0.65,0), so rotation = -turn.x + turn.y. Y-firing jets add no rotation.
            double rotation = force.z != 0 ? moment.x * turn.x / 0.30D + moment.y * turn.y / 0.65D
                : force.x != 0 ? moment.z * turn.z / 0.30D : 0D;
            // Jets only push, so negative demand becomes zero.
            return Math.max(0D, force.dot(translation) + rotation);
        }
    }

    /**
     * throttles follow the order of ALL.
     */
    public record Burn(double[] throttles, Vec3 force, Vec3 torque) {}

    public static final List<Nozzle> ALL = create();

    private static List<Nozzle> create() {
        ArrayList<Nozzle> out = new ArrayList<>();
        for (int x : new int[]{-1, 1}) for (int y : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
            Vec3 pod = new Vec3(x * 0.65D, CENTER_Y + y * 0.30D, z * 0.40D);
            for (Vec3 exhaust : List.of(new Vec3(x, 0, 0), new Vec3(0, y, 0), new Vec3(0, 0, z)))
                out.add(new Nozzle(pod.add(exhaust.scale(0.10D)), exhaust.scale(-1D)));
        }
        return List.copyOf(out);
    }

    public static Burn allocate(Vec3 translation, Vec3 turn) {
        double[] values = new double[ALL.size()];
        int i = 0;
        // Capping at 1 means large commands can saturate.
        for (Nozzle n : ALL) values[i++] = Math.min(1D, n.demand(translation, turn));
        Vec3 force = Vec3.ZERO;
        Vec3 torque = Vec3.ZERO;
        i = 0;
        for (Nozzle n : ALL) {
            // A full-throttle jet contributes 0.25 force.
            Vec3 f = n.force.scale(values[i++] * 0.25D);
            force = force.add(f);
            torque = torque.add(n.lever().cross(f));
        }
        return new Burn(values, force, torque);
    }

    /**
     * Pure translation, with no turn command.
     */
    public static Vec3 netForce(Vec3 command) {return allocate(command, Vec3.ZERO).force;}
    public static Vec3 netTorque(Vec3 command) {return allocate(command, Vec3.ZERO).torque;}

    private JetpackNozzles() {}
}
