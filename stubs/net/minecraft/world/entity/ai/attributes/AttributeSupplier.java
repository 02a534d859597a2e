// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    AttributeSupplier(Map<Holder<Attribute>, Double> values) { this.values = Map.copyOf(values); }
    /**
     * An attribute that was never added gives its default here, where the game throws
     * IllegalArgumentException.
     */
    public double getBaseValue(Holder<Attribute> attribute) { Double v = values.get(attribute); return v == null ? attribute.value().getDefaultValue() : v; }
    public boolean hasAttribute(Holder<Attribute> attribute) { return values.containsKey(attribute); }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) { values.put(attribute, attribute.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> attribute, double value) { values.put(attribute, value); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
