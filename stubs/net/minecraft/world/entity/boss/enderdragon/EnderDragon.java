// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.phys.Vec3;

public class EnderDragon extends Mob {
    public static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(EnderDragon.class, EntityDataSerializers.INT);
    public final double[][] positions = new double[64][3];
    public int posPointer = -1;
    public float oFlapTime, flapTime;
    public int dragonDeathTime;
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);
    private EndDragonFight dragonFight;
    private BlockPos fightOrigin = BlockPos.ZERO;
    /** The path graph around the fight origin, built on first use; a cleared graph is built again. */
    private final Node[] nodes = new Node[24];

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, EnderDragonPhase.HOLDING_PATTERN.getId());
    }
    public EnderDragonPhaseManager getPhaseManager() { return phaseManager; }
    public EndDragonFight getDragonFight() { return dragonFight; }
    public void setDragonFight(EndDragonFight fight) { dragonFight = fight; }
    public BlockPos getFightOrigin() { return fightOrigin; }
    public void setFightOrigin(BlockPos origin) { fightOrigin = origin; }

    /**
     * Builds the path graph if it is empty (rings of 12, 8 and 4 nodes at 60, 40 and 20 blocks
     * around the origin column, each 20 blocks over the surface and at least 10 over the sea) and
     * gives the node nearest the dragon.
     */
    public int findClosestNode() {
        if (nodes[0] == null) {
            for (int i = 0; i < nodes.length; i++) {
                int ring = i < 12 ? 0 : i < 20 ? 1 : 2, count = 12 >> ring, step = i - (ring == 0 ? 0 : ring == 1 ? 12 : 20);
                double angle = 2.0 * Math.PI * step / count;
                int x = Mth.floor((60 - 20 * ring) * Math.cos(angle)), z = Mth.floor((60 - 20 * ring) * Math.sin(angle));
                int y = Math.max(level().getSeaLevel() + 10, level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z)).getY() + 20);
                nodes[i] = new Node(x, y, z);
            }
        }
        return findClosestNode(getX(), getY(), getZ());
    }

    /** The node of the path graph nearest the point. */
    public int findClosestNode(double x, double y, double z) {
        if (nodes[0] == null) findClosestNode();
        int closest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < nodes.length; i++) {
            Node node = nodes[i];
            double dx = node.x - x, dy = node.y - y, dz = node.z - z, distance = dx * dx + dy * dy + dz * dz;
            if (distance < best) { best = distance; closest = i; }
        }
        return closest;
    }

    /** The centre of a node of the path graph. */
    public Vec3 getNodePosition(int index) {
        Node node = nodes[index];
        return new Vec3(node.x + 0.5D, node.y, node.z + 0.5D);
    }

    /**
     * Only flaps, records heading and height, and ticks the phase; Minecraft also flies the dragon
     * toward the phase's target.
     */
    @Override public void aiStep() {
        super.aiStep();
        // A fixed 0.1 a tick, unlike Minecraft, which scales the flap rate with speed.
        oFlapTime = flapTime; flapTime += 0.1F;
        if (posPointer < 0) for (double[] p : positions) { p[0] = getYRot(); p[1] = getY(); }
        if (++posPointer == positions.length) posPointer = 0;
        positions[posPointer][0] = getYRot(); positions[posPointer][1] = getY();
        if (!level().isClientSide()) phaseManager.getCurrentPhase().doServerTick();
    }
}
