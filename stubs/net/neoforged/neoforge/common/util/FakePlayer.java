// Plain stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayer: only what this project calls.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
