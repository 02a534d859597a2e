// Plain stand-in for Mojang's com.mojang.authlib.properties.PropertyMap: only what this project calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Properties by name, several per name. */
public class PropertyMap {
    private final Map<String, List<Property>> values = new HashMap<>();

    public Collection<Property> get(String name) { return values.getOrDefault(name, List.of()); }
    public boolean put(String name, Property value) { return values.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }
}
