// Plain stand-in for the host mod com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType: only what this project calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

/** The key a kind of behaviour is found by on a block entity. */
public class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) { this.name = name; }
    public BehaviourType() { this(""); }

    @Override public String toString() { return "BehaviourType[" + name + "]"; }
}
