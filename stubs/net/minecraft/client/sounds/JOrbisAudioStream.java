// Plain stand-in for Minecraft's net.minecraft.client.sounds.JOrbisAudioStream: only what this project calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

/** No Ogg Vorbis decoder is present in this stand-in: opening a stream refuses with an IOException. */
public class JOrbisAudioStream implements AudioStream {
    public JOrbisAudioStream(InputStream input) throws IOException { throw new IOException("No Ogg Vorbis decoder in this host stand-in"); }

    @Override public AudioFormat getFormat() { throw new IllegalStateException("closed"); }
    @Override public ByteBuffer read(int size) throws IOException { throw new IOException("closed"); }
    public ByteBuffer readAll() throws IOException { throw new IOException("closed"); }
    @Override public void close() {}
}
