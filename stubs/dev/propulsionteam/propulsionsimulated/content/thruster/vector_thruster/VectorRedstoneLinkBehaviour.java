// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorRedstoneLinkBehaviour: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster;

import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import java.util.function.IntConsumer;

/** One of a vector thruster's four steering links (west, east, down, up), each its own behaviour type. */
public class VectorRedstoneLinkBehaviour extends LinkBehaviour {
    public static final BehaviourType<VectorRedstoneLinkBehaviour> WEST_TYPE = new BehaviourType<>("vector_link_west");
    public static final BehaviourType<VectorRedstoneLinkBehaviour> EAST_TYPE = new BehaviourType<>("vector_link_east");
    public static final BehaviourType<VectorRedstoneLinkBehaviour> DOWN_TYPE = new BehaviourType<>("vector_link_down");
    public static final BehaviourType<VectorRedstoneLinkBehaviour> UP_TYPE = new BehaviourType<>("vector_link_up");
    private final BehaviourType<VectorRedstoneLinkBehaviour> type;
    private final ValueBoxTransform firstSlot, secondSlot;

    public VectorRedstoneLinkBehaviour(SmartBlockEntity be, BehaviourType<VectorRedstoneLinkBehaviour> type, ValueBoxTransform first, ValueBoxTransform second, IntConsumer signal) {
        super(be, first, second, null, signal);
        this.type = type; this.firstSlot = first; this.secondSlot = second;
    }

    @Override public BehaviourType<?> getType() { return type; }
    public ValueBoxTransform getFirstSlot() { return firstSlot; }
    public ValueBoxTransform getSecondSlot() { return secondSlot; }
}
