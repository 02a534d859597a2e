/*
 * Three arrival modes with display labels; parse matches constant names case-insensitively, so
 * "orbit" gives ORBIT, and throws on anything else.
 */
package com.obrolio.stellarascent.world.portal;

public enum PortalDestination {
    CORE("Core"),
    SURFACE("Surface"),
    ORBIT("Orbit");

    private final String label;

    PortalDestination(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public static PortalDestination parse(String value) {
        for (var mode : values()) if (mode.name().equalsIgnoreCase(value)) return mode;
        throw new IllegalArgumentException("Unknown arrival mode: " + value);
    }
}
