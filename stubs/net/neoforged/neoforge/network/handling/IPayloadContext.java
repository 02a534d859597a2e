// Plain stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what this project calls.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
