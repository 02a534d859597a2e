// Plain stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: only what this project calls.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
