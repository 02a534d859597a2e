/*
 * Finds the ladder a cabin body touches and turns player input into climbing velocity along that
 * ladder's axes. find scans the blocks under the oriented body box, grown by 0.12, for ladder
 * shapes that intersect it. It keeps the nearest one and derives its facing and up directions,
 * mapped through planet block coordinates. motion takes that Contact and returns a velocity split
 * into up, sideways and outward parts.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ladder contact and climbing motion for oriented cabin bodies. */
public final class CabinLadders {
    /**
     * Front and up must lie on different axes, because motion takes their cross product as the
     * sideways axis.
     */
    public record Contact(Direction front, Direction up) {
        public Contact {
            if (front.getAxis() == up.getAxis()) throw new IllegalArgumentException("Parallel ladder axes");
        }
    }

    public static Contact find(Level level, Vec3 feet, double width, double height, Direction down) {
        AABB box = OrientedCabinCollision.box(feet, width, height, down).inflate(0.12);
        Contact best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // Unloaded chunks are skipped rather than queried.
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof LadderBlock)) continue;
            VoxelShape shape = state.getShape(level, pos).move(pos.getX(), pos.getY(), pos.getZ());
            // The shape is tested box by box, so a ladder counts only when its actual outline
            // meets the grown body box.
            if (shape.isEmpty() || shape.toAabbs().stream().noneMatch(box::intersects)) continue;
            double score = shape.bounds().getCenter().distanceToSqr(box.getCenter());
            // Only strictly closer ladders replace the best, so on a tie the first one scanned
            // wins.
            if (score >= distance) continue;
            Direction front = state.getValue(LadderBlock.FACING);
            // Up comes from the facing and the ROLL property, with roll 0 when the block lacks it.
            Direction top = MountableDeviceBlock.up(front,
                state.hasProperty(MountableDeviceBlock.ROLL) ? state.getValue(MountableDeviceBlock.ROLL) : 0);
            front = PlanetBlockCoordinates.map(level, pos, front);
            top = PlanetBlockCoordinates.map(level, pos, top);
            // Up is flipped when it points along the body's down. For example, down DOWN and top
            // DOWN give a dot of 1, so top becomes UP.
            if (Vec3.atLowerCornerOf(top.getNormal()).dot(Vec3.atLowerCornerOf(down.getNormal())) > 0) {
                top = top.getOpposite();
            }
            distance = score;
            best = new Contact(front, top);
        }
        return best;
    }

    public static Vec3 motion(Contact contact, Vec3 motion, Vec3 intended,
                              boolean jump, boolean sneak, boolean down) {
        Vec3 front = Vec3.atLowerCornerOf(contact.front.getNormal());
        Vec3 top = Vec3.atLowerCornerOf(contact.up.getNormal());
        // Walking into the ladder keeps the current velocity.
        if (intended.dot(front) > 0.1) return motion;
        // The sideways axis is perpendicular to both the front and up directions.
        Vec3 side = front.cross(top);
        // Sneaking holds the vertical speed at 0. Jumping or pushing away from the ladder climbs
        // at 4, and down descends at -3. Otherwise the current up speed is kept, clamped to -3..4,
        // so -5 becomes -3.
        double vertical = sneak ? 0 : jump || intended.dot(front) < -0.1
            ? 4 : down ? -3 : Math.clamp(motion.dot(top), -3, 4);
        // Sideways input is scaled by 4.3 and capped at ±3, so 1 gives 3. The front part is capped
        // at 0 or below, which allows only movement away from the ladder.
        return top.scale(vertical)
            .add(side.scale(Math.clamp(intended.dot(side) * 4.3, -3, 3)))
            .add(front.scale(Math.clamp(intended.dot(front) * 4.3, -3, 0)));
    }

    private CabinLadders() {
    }
}
