// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) { this.attribute = attribute; this.baseValue = baseValue; }
    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { baseValue = value; }
    /**
     * The game adds attribute modifiers to the base value; this stub has no modifiers.
     */
    public double getValue() { return baseValue; }
}
