/*
 * Proves, on the render thread, that the partial coverage upload gives the same GPU pixels and the
 * same post-upload GL state as a full DynamicTexture upload. For textures of 1, 24 and 37 stacked
 * 80×80 sections, it drives SectionCoverageEdits through 18 transactions. Each published cell is
 * mirrored into a CPU image and into CoverageTextureChanges. The image is then uploaded in full to
 * a reference texture and partially to a second texture, and the endpoint() snapshots and read()
 * pixel dumps of the two are compared. The live texture is then checked against its CPU mask and
 * the live upload counters. State snapshots the caller's texture, buffer and pixel-store state
 * first; it is restored in every case and verified after a successful run.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

final class NativeCoverageUploadValidation {
   /**
    * Width of every texture and side of each square section: a section holds 6400 cells, and
    * sections stack vertically, so a texture is 80 wide and 80 × sections tall.
    */
   private static final int SIZE = 80;

   /**
    * Of the live counters, only livePartial, livePixels and liveOriginal are checked, and only
    * when enabled; liveFull is only logged.
    */
   static void validate(DynamicTexture live, boolean enabled, long livePartial, long liveFull, long livePixels, long liveOriginal) {
      // Runs only when the stellarascent.hugeClientValidation system property is set, and fails
      // before touching GL otherwise.
      if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
         throw new IllegalStateException("Fixture only");
      }
      RenderSystem.assertOnRenderThread();
      // Snapshot taken before any GL change, so the outer finally can put the caller's bindings
      // and pixel-store values back even when a check throws.
      State before = new State();
      try {
         // Clears buffer target 35052 before the cases run; restore() later rebinds 35052 to the
         // captured unpack value.
         GL15.glBindBuffer(35052, 0);
         // A fixed seed makes the section picked by each ready() call, and so every case, repeat
         // identically between runs.
         Random random = new Random(730826L);
         int cases = 0;
         long pixels = 0L;
         long original = 0L;
         // One single-section texture and two tall multi-section ones, giving 3 × 18 = 54
         // transactions in all.
         for (int sections : new int[]{1, 24, 37}) {
            DynamicTexture reference = null;
            DynamicTexture partial = null;
            try {
               reference = new DynamicTexture(SIZE, SIZE * sections, false);
               partial = new DynamicTexture(SIZE, SIZE * sections, false);
               NativeImage image = partial.getPixels();
               SectionCoverageEdits edits = new SectionCoverageEdits(SIZE * SIZE, sections);
               CoverageTextureChanges changes = new CoverageTextureChanges(SIZE, sections * SIZE);
               // Ticks 0 and 9 are full transactions: edits.begin gets false, changes.begin gets
               // true, and the CPU image is zeroed first. The other 16 ticks are incremental.
               for (int tick = 0; tick < 18; ++tick) {
                  boolean full = tick % 9 == 0;
                  edits.begin(!full);
                  changes.begin(full);
                  if (full) {
                     image.fillRect(0, 0, SIZE, sections * SIZE, 0);
                  }
                  // Ticks 1 and 4 hit the last cell (6399) and tick 2 the first (0); other ticks
                  // use the formula, e.g. tick 3 with 24 sections gives (1041 + 1272) % 6400 =
                  // 2313.
                  int column = tick == 1 || tick == 4 ? SIZE * SIZE - 1 : tick == 2 ? 0 : (tick * 347 + sections * 53) % (SIZE * SIZE);
                  edits.clear(column);
                  // Tick 4 only clears the column and marks no section ready, exercising a
                  // clear-only transaction.
                  if (tick != 4) {
                     for (int burst = 0; burst < 3; ++burst) {
                        edits.ready(column, random.nextInt(sections));
                     }
                  }
                  // The callback receives a cell index within a section, a section index and the
                  // ready flag, and maps them onto the stacked texture. Example: cell 2313 in
                  // section 2 lands at x = 73, y = 28 + 160 = 188. It writes -1 or 0 there and
                  // records the pixel for the dirty rectangle.
                  edits.publish((column2, sy, ready) -> {
                     int x = column2 % SIZE;
                     int y = column2 / SIZE + sy * SIZE;
                     image.setPixelRGBA(x, y, ready ? -1 : 0);
                     changes.changed(x, y);
                  });
                  CoverageTextureChanges.Rectangle rectangle = changes.rectangle();
                  // Every transaction here is expected to change at least one pixel, so a null
                  // rectangle means the edits never reached the change tracker.
                  if (rectangle == null) {
                     throw new IllegalStateException("GPU upload witness did not change a pixel");
                  }
                  // Seed identical unpack state before each upload so both GL endpoints compare.
                  reference.getPixels().copyFrom(image);
                  seedUnpack();
                  reference.upload();
                  // The full DynamicTexture upload defines the GL endpoint that the partial path
                  // must reproduce value for value.
                  int[] fullState = endpoint(reference);
                  seedUnpack();
                  // The returned count is summed as pixels actually transferred, for comparison
                  // with the full-upload total.
                  pixels += NativeCoverageTextureUpload.upload(partial, rectangle);
                  int[] partialState = endpoint(partial);
                  if (!Arrays.equals(fullState, partialState)) {
                     throw new IllegalStateException("Partial coverage upload changed the original full-upload GL endpoint");
                  }
                  int[] expected = read(reference);
                  int[] actual = read(partial);
                  // The partial texture must match both the reference GPU copy and the CPU image
                  // itself, so a fault shared by both uploads is still caught.
                  if (!Arrays.equals(expected, actual) || !Arrays.equals(image.getPixelsRGBA(), actual)) {
                     throw new IllegalStateException("Partial coverage GPU pixels differ from original full upload: sections=" + sections + " transaction=" + tick);
                  }
                  // This is the full-upload cost of one transaction; over all 54 it totals 6400 ×
                  // 62 × 18 = 7,142,400 pixels.
                  original += SIZE * SIZE * (long)sections;
                  ++cases;
               }
               // Opens an incremental transaction with no edits: the partial upload must then
               // transfer zero pixels and leave every endpoint value as it was.
               changes.begin(false);
               seedUnpack();
               int[] unchanged = endpoint(partial);
               if (NativeCoverageTextureUpload.upload(partial, changes.rectangle()) != 0L || !Arrays.equals(unchanged, endpoint(partial))) {
                  throw new IllegalStateException("Unchanged coverage altered GL state or issued an upload");
               }
            } finally {
               // The nested finally closes partial even when closing reference throws.
               try {
                  if (reference != null) {
                     reference.close();
                  }
               } finally {
                  if (partial != null) {
                     partial.close();
                  }
               }
            }
         }
         // Partial uploads must move strictly fewer pixels in total than full uploads would;
         // otherwise the rectangles never shrank.
         if (pixels >= original) {
            throw new IllegalStateException("Coverage rectangle witness did not exercise smaller GPU transfers");
         }
         // The caller's live texture must hold on the GPU exactly the pixels of its CPU image.
         int[] expected = live.getPixels().getPixelsRGBA();
         int[] actual = read(live);
         if (!Arrays.equals(expected, actual)) {
            throw new IllegalStateException("Live native coverage GPU differs from its original CPU mask");
         }
         // With the live feature enabled, at least one partial upload must have happened, and the
         // live pixel total must stay below the full-upload total.
         if (enabled && (livePartial < 1L || livePixels >= liveOriginal)) {
            throw new IllegalStateException("Live native coverage did not exercise smaller partial uploads");
         }
         StellarAscent.LOGGER.info(
                 "NATIVE COVERAGE UPLOAD GPU PARITY PASSED: {} private full/partial transactions, "
                         + "1/24/37-section resize/init/clear/edge/unchanged cases, {} pixels versus {} full "
                         + "pixels; exact upload GL endpoint; {} live mask pixels identical; enabled={} "
                         + "livePartial={} liveFull={} livePixels={} liveOriginalPixels={}",
                 cases, pixels, original, expected.length, enabled, livePartial, liveFull, livePixels, liveOriginal);
      } finally {
         // Runs even on failure. verify() below runs only after a successful proof, and it fails
         // if any captured value did not come back.
         before.restore();
      }
      before.verify();
   }

   /** Seeds deliberately non-default unpack pixel-store values so both uploads start
    *  from the same leaky state. */
   private static void seedUnpack() {
      GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 8);
      GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 17);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 3);
      GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 2);
   }

   /** Post-upload endpoint: active unit, unpack pixel-store values, unpack buffer
    *  binding and the bound texture's filter and wrap parameters. */
   private static int[] endpoint(DynamicTexture target) {
      // The upload must leave its target bound; otherwise the texture parameters read below would
      // belong to another texture.
      int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      if (texture != target.getId()) {
         throw new IllegalStateException("Coverage upload no longer leaves its target texture bound");
      }
      return new int[]{
              GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE), GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT),
              GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH), GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),
              GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS), GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING),
              GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER),
              GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER),
              GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S),
              GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T)
      };
   }

   /**
    * Reads the whole level-0 image of texture back from the GPU into a Java array, one int per
    * pixel, with its own State undoing every binding and store change.
    */
   private static int[] read(DynamicTexture texture) {
      State before = new State();
      NativeImage image = texture.getPixels();
      // multiplyExact throws rather than allocating a wrapped-around size; the buffer is native
      // memory and is freed in finally.
      IntBuffer pixels = MemoryUtil.memAllocInt(Math.multiplyExact(image.getWidth(), image.getHeight()));
      try {
         texture.bind();
         // Clears buffer target 35051 and sets tight pack values (alignment 4, no row length, no
         // skips), so the read fills the client buffer densely whatever the caller had set.
         GL15.glBindBuffer(35051, 0);
         GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
         GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
         GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
         GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
         GL11.glGetTexImage(3553, 0, 6408, 5121, pixels);
         int[] result = new int[pixels.remaining()];
         pixels.get(result);
         return result;
      } finally {
         MemoryUtil.memFree(pixels);
         before.restore();
      }
   }

   private NativeCoverageUploadValidation() {
   }

   /**
    * Holds the active texture unit, the 2D texture binding, the pack and unpack buffer bindings
    * and eight pack/unpack pixel-store values, all read from GL at construction.
    */
   private static final class State {
      private static final int[] STORE = {GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH,
              GL11.GL_PACK_SKIP_PIXELS, GL11.GL_PACK_SKIP_ROWS, GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH,
              GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_SKIP_ROWS};
      final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
      final int texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      final int pack = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
      final int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
      final int[] stores = new int[STORE.length];

      State() {
         for (int i = 0; i < STORE.length; ++i) {
            this.stores[i] = GL11.glGetInteger(STORE[i]);
         }
      }

      void restore() {
         RenderSystem.activeTexture(this.active);
         GlStateManager._bindTexture(this.texture);
         GL15.glBindBuffer(35051, this.pack);
         GL15.glBindBuffer(35052, this.unpack);
         for (int i = 0; i < STORE.length; ++i) {
            GL11.glPixelStorei(STORE[i], this.stores[i]);
         }
      }

      /**
       * Compares this snapshot with a fresh one taken now; any difference means the work since
       * construction left GL state changed.
       */
      void verify() {
         State next = new State();
         if (this.active != next.active || this.texture != next.texture || this.pack != next.pack || this.unpack != next.unpack || !Arrays.equals(this.stores, next.stores)) {
            throw new IllegalStateException("Coverage GPU proof did not restore incoming texture/pack/unpack state");
         }
      }
   }
}
