// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    private final int min;
    private final int max;

    /**
     * Unlike the game, this accepts a negative min or a max not above min.
     */
    protected IntegerProperty(String name, int min, int max) { super(name, Integer.class, IntStream.rangeClosed(min, max).boxed().toList()); this.min = min; this.max = max; }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
}
