// Plain stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: only what this project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One resource file that can be opened. */
public class Resource {
    private final IoSupplier opener;

    public Resource(IoSupplier opener) { this.opener = opener; }

    public InputStream open() throws IOException { return opener.get(); }

    @FunctionalInterface
    public interface IoSupplier { InputStream get() throws IOException; }
}
