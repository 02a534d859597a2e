// Plain stand-in for Mojang's com.mojang.authlib.properties.Property: only what this project calls.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }


    public boolean hasSignature() { return signature != null; }
}
