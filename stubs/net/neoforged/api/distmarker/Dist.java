// Plain stand-in for NeoForge's net.neoforged.api.distmarker.Dist: only what this project calls.
package net.neoforged.api.distmarker;

public class Dist {
}
