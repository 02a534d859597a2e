// Plain stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

public class IClientItemExtensions {
}
