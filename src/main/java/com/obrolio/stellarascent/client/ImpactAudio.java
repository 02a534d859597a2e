/*
 * Plays a synthesized impact sound for each newly seen flare, at most three at once. receive
 * filters flares by id and freshness and starts a Blast only if its distance-based volume is
 * audible; each Blast then re-aims itself every tick and stops after 180 ticks or on a system
 * change. Its samples come from a Pcm stream built off the render thread.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.ImpactVoice;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;

public final class ImpactAudio {
    /**
     * Keeps the 256 most recently handled flare ids so repeated packets don't replay a blast.
     */
    private static final LinkedHashSet<Long> SEEN = new LinkedHashSet<>();
    private static final ArrayList<Blast> ACTIVE = new ArrayList<>();
    private static int lastSystem = -1;
    private static double lastTime;
    private static final AtomicInteger STREAMS = new AtomicInteger();
    public static int streamed() { return STREAMS.get(); }
    /**
     * Serves 16-bit mono little-endian PCM at 22050 Hz; each read returns at most n/2 samples, and
     * an empty buffer once exhausted.
     */
    private static final class Pcm implements AudioStream { private short[] samples; private int index; Pcm(short[] s){samples=s; STREAMS.incrementAndGet();} public AudioFormat getFormat(){return new AudioFormat(22050f,16,1,true,false);} public ByteBuffer read(int n){int k=Math.min(n/2,samples.length-index);ByteBuffer b=BufferUtils.createByteBuffer(k*2).order(ByteOrder.LITTLE_ENDIAN);for(int i=0;i<k;i++)b.putShort(samples[index++]);return b.flip();} public void close(){samples=new short[0];index=0;} }

    private static final class Blast extends AbstractTickableSoundInstance {
        final int system; final ImpactPacket.Flare flare; int ticks;
        /**
         * Attenuation is off because position() sets the volume; the sound is marked as streamed,
         * so its audio comes from getStream.
         */
        Blast(int system, ImpactPacket.Flare flare){super(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("stellarascent","asteroid_impact")),SoundSource.BLOCKS,SoundInstance.createUnseededRandom());this.system=system;this.flare=flare;attenuation=SoundInstance.Attenuation.NONE;sound=new Sound(location,ConstantFloat.of(1),ConstantFloat.of(1),1,Sound.Type.FILE,true,false,16);}
        float volumeNow(){return volume;}
        void finish(){stop();}
        /**
         * Volume falls quadratically to zero at 18 flare radii, with that range clamped to 32768
         * to 100 million blocks; at half range it is 2.5 × 0.25 = 0.625. The source sits 8 blocks
         * from the camera toward the impact, so only its direction pans the sound.
         */
        void position(){var mc=Minecraft.getInstance();var eye=mc.gameRenderer.getMainCamera().getPosition();var delta=ImpactAftermathClient.impactPosition(flare).subtract(ClientUniverse.renderObserver(eye,1));double d=delta.length()*ClientUniverse.blocksPerAU();double range=Math.clamp(flare.radius()*ClientUniverse.blocksPerAU()*18,32768,100_000_000);volume=(float)(2.5*Math.pow(Math.max(0,1-d/range),2));Vec3 bearing=UniverseTravel.rotate(ClientUniverse.cosmicToScene(1),delta.normalize()).scale(8);x=eye.x+bearing.x;y=eye.y+bearing.y;z=eye.z+bearing.z;}
        public void tick(){if(++ticks>180||Minecraft.getInstance().level==null||ClientUniverse.system()!=system){stop();return;}position();}
        public WeighedSoundEvents resolve(SoundManager manager){var e=new WeighedSoundEvents(location,"subtitles.stellarascent.asteroid_impact");e.addSound(sound);return e;}
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound ignored, boolean looping){return CompletableFuture.supplyAsync(()->new Pcm(ImpactVoice.synthesize(flare.id())),Util.nonCriticalIoPool());}
    }

    public static void receive(ImpactPacket packet) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        ACTIVE.removeIf(AbstractTickableSoundInstance::isStopped);
        for (var flare : packet.flares()) {
            if (!SEEN.add(flare.id())) continue;
            while (SEEN.size() > 256) SEEN.removeFirst();
            // On the same system a flare is fresh if born no earlier than 1 s before the previous
            // packet's time; after a system change it must be within 2 s of this packet. Rejected
            // ids stay marked as seen.
            boolean fresh = packet.system() == lastSystem
                    ? flare.born() >= lastTime - 1.0
                    : packet.time() - flare.born() <= 2.0;
            if (!fresh) continue;
            var blast = new Blast(packet.system(), flare);
            blast.position();
            // Blasts too quiet to hear are dropped; when three are playing, the oldest is stopped.
            if (blast.volumeNow() < 0.015) continue;
            if (ACTIVE.size() >= 3) ACTIVE.removeFirst().finish();
            ACTIVE.add(blast);
            mc.getSoundManager().play(blast);
        }
        lastSystem = packet.system();
        lastTime = packet.time();
    }
    public static void reset() { for (var sound : ACTIVE) sound.finish(); ACTIVE.clear(); SEEN.clear(); lastSystem = -1; lastTime = 0; }
    private ImpactAudio() {}
}
