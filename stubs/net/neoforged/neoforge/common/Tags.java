// Plain stand-in for NeoForge's net.neoforged.neoforge.common.Tags: only what this project calls.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Items {}
}
