/*
 * Runs a one-time GPU self-test of the name-generation wrappers, only when two system properties
 * are set and the veil mod is loaded. verify sets up zero and nonzero VAO, ARRAY, ELEMENT and
 * COPY_READ bindings and runs the cases in two passes: real VertexBuffer construction, reserved
 * names from glGen*, zero and thrown generation, a private AutoStorageIndexBuffer, and DSA-created
 * names. Each case snapshots the caller's bindings and the BufferUploader immediate cache in a
 * State. It reads the wrapper counters before and after as deltas, checks labels by readback, and
 * requires that deleted names stay deleted and the snapshot is unchanged.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import foundry.veil.api.client.render.ext.VeilDebug;
import foundry.veil.ext.DebugVertexBufferExt;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import net.neoforged.fml.loading.FMLLoader;

import org.lwjgl.opengl.ARBDirectStateAccess;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.opengl.KHRDebug;

/** GPU self-test for VeilOwnedObjectNames, exercising real VertexBuffer and AutoStorageIndexBuffer name generation. */
public final class VeilOwnedObjectNamesValidation {
    /**
     * Set only after every check passes, so a run that threw is attempted again on the next call.
     */
    private static boolean verified;

    public static void verify() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                || !Boolean.getBoolean("stellarascent.veilOwnedObjectNames")
                || verified || FMLLoader.getLoadingModList().getModFileById("veil") == null) return;
        // Every GL call below needs the current context, which lives on the render thread.
        RenderSystem.assertOnRenderThread();
        GLCapabilities caps = GL.getCapabilities();
        // Labels are read back through KHR_debug, which core OpenGL 4.3 also provides.
        check(caps.OpenGL43 || caps.GL_KHR_debug, "Veil label oracle requires actual KHR_debug support");

        // Restored in the finally block and compared afterwards, so the oracle must hand back the
        // caller's bindings and cache exactly as it found them.
        State inherited = State.capture();
        // These names serve only as nonzero caller bindings that each case must preserve; all four
        // are deleted in the finally block.
        int vao = GL30.glGenVertexArrays(), array = GL15.glGenBuffers(), element = GL15.glGenBuffers(), copy = GL15.glGenBuffers();
        try {
            // The first pass runs with VAO 0 and zero ARRAY and COPY_READ bindings, the second
            // with the names above bound, so restoration is tested against both zero and nonzero
            // caller bindings.
            for (boolean bound : new boolean[]{false, true}) {
                GL30.glBindVertexArray(bound ? vao : 0);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, bound ? array : 0);
                // The element array binding is part of VAO state, so it is set only when a real
                // VAO is bound.
                if (bound) GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, bound ? copy : 0);
                actualVertexBuffer(); originalReservedNames(); zeroAndThrownGeneration();
                // The AutoStorage case changes the element binding of the bound VAO, so it runs
                // only in the pass where the oracle's own VAO is bound.
                if (bound) actualSequentialBuffer();
                // glCreateBuffers and glCreateVertexArrays need GL 4.5 or ARB_direct_state_access.
                if (caps.OpenGL45 || caps.GL_ARB_direct_state_access) alreadyCreatedDsaNames();
            }
        } finally {
            // The caller's bindings are put back before the oracle's names are deleted, and this
            // happens even when a check throws.
            inherited.restore();
            GL15.glDeleteBuffers(array); GL15.glDeleteBuffers(element); GL15.glDeleteBuffers(copy); GL30.glDeleteVertexArrays(vao);
        }
        // Checked after the finally block so that a restore which did not take effect is still
        // reported.
        inherited.requireSame("Oracle final caller state");
        verified = true;
        // The counters are static and cumulative, so the logged numbers include every wrapper call
        // since class load, not just the oracle's.
        VeilOwnedObjectNames.Counts c = VeilOwnedObjectNames.counts();
        StellarAscent.LOGGER.info("VEIL OWNED OBJECT LABEL GPU PASSED: actual transformed VertexBuffer constructors and private AutoStorage.bind retain original generation/DSA chain, valid Veil labels/readback, original deletion without recreation, VAO0/nonzero ELEMENT/ARRAY/COPY_READ bindings and BufferUploader cache; reserved-name first binds={}, DSA existing={}, original buffer calls={}, array calls={}",
                c.created(), c.existing(), c.buffers(), c.arrays());
    }

    /**
     * Builds a real VertexBuffer and reads its three private names by reflection. The counters
     * must rise by exactly two buffer calls and one array call, and every name must already be a
     * real object before labels are set.
     */
    private static void actualVertexBuffer() {
        State before = State.capture(); VeilOwnedObjectNames.Counts counts = VeilOwnedObjectNames.counts();
        int vao = 0, vertex = 0, index = 0;
        try (VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            vertex = intField(buffer, "vertexBufferId"); index = intField(buffer, "indexBufferId"); vao = intField(buffer, "arrayObjectId");
            VeilOwnedObjectNames.Counts after = VeilOwnedObjectNames.counts();
            check(after.buffers() == counts.buffers() + 2 && after.arrays() == counts.arrays() + 1, "Actual constructor did not execute all three outer generation wrappers");
            check(GL15.glIsBuffer(vertex) && GL15.glIsBuffer(index) && GL30.glIsVertexArray(vao), "Actual newly owned names were not instantiated before Veil labels");
            // Construction must not leave any of its temporary binds visible to the caller.
            before.requireSame("Actual constructor");
            ((DebugVertexBufferExt) buffer).veil$setName("Create Universe owned-name oracle");
            // Setting one name through the Veil extension must label all three objects with their
            // type prefixes, and each label is checked by readback.
            label(GL11.GL_VERTEX_ARRAY, vao, "Vertex Array Create Universe owned-name oracle");
            label(KHRDebug.GL_BUFFER, vertex, "Vertex Buffer Create Universe owned-name oracle");
            label(KHRDebug.GL_BUFFER, index, "Element Array Buffer Create Universe owned-name oracle");
            before.requireSame("Actual Veil VertexBuffer labels");
        }
        // try-with-resources has closed the buffer, so glIs* returning false shows all three names
        // were deleted.
        check(!GL15.glIsBuffer(vertex) && !GL15.glIsBuffer(index) && !GL30.glIsVertexArray(vao), "Original VertexBuffer.close did not delete all private names");
        before.requireSame("Actual original close/delete");
    }

    /**
     * glGenBuffers and glGenVertexArrays only reserve names, so both go through the temporary-bind
     * path and created() must rise by two.
     */
    private static void originalReservedNames() {
        State before = State.capture(); VeilOwnedObjectNames.Counts counts = VeilOwnedObjectNames.counts(); int buffer = 0, vao = 0;
        try {
            buffer = VeilOwnedObjectNames.buffer(ignored -> GL15.glGenBuffers());
            vao = VeilOwnedObjectNames.vertexArray(ignored -> GL30.glGenVertexArrays());
            check(GL15.glIsBuffer(buffer) && GL30.glIsVertexArray(vao), "Reserved names did not become real owned GPU objects");
            check(VeilOwnedObjectNames.counts().created() == counts.created() + 2, "Positive reserved-name instantiation path was not executed");
            // The labels are applied through VeilDebug and must read back exactly.
            VeilDebug.get().objectLabel(KHRDebug.GL_BUFFER, buffer, "Create Universe reserved buffer");
            VeilDebug.get().objectLabel(GL11.GL_VERTEX_ARRAY, vao, "Create Universe reserved array");
            label(KHRDebug.GL_BUFFER, buffer, "Create Universe reserved buffer"); label(GL11.GL_VERTEX_ARRAY, vao, "Create Universe reserved array");
            before.requireSame("Original reserved-name helper and labels");
        } finally { if (buffer != 0) GL15.glDeleteBuffers(buffer); if (vao != 0) GL30.glDeleteVertexArrays(vao); }
        // After deletion neither name may still be an object, and every binding must match the
        // snapshot.
        check(!GL15.glIsBuffer(buffer) && !GL30.glIsVertexArray(vao), "Deleted reserved private names were recreated");
        before.requireSame("Reserved-name deletion");
    }

    /**
     * DSA create calls return names that are already objects, so the wrappers must take the exists
     * branch. existing() must rise by two while created() stays put, which shows no temporary bind
     * happened.
     */
    private static void alreadyCreatedDsaNames() {
        State before = State.capture(); VeilOwnedObjectNames.Counts counts = VeilOwnedObjectNames.counts(); int buffer = 0, vao = 0;
        try {
            buffer = VeilOwnedObjectNames.buffer(ignored -> ARBDirectStateAccess.glCreateBuffers());
            vao = VeilOwnedObjectNames.vertexArray(ignored -> ARBDirectStateAccess.glCreateVertexArrays());
            VeilOwnedObjectNames.Counts after = VeilOwnedObjectNames.counts();
            check(after.existing() == counts.existing() + 2 && after.created() == counts.created(), "Already created DSA names did not bypass temporary binds");
            VeilDebug.get().objectLabel(KHRDebug.GL_BUFFER, buffer, "Create Universe DSA buffer");
            VeilDebug.get().objectLabel(GL11.GL_VERTEX_ARRAY, vao, "Create Universe DSA array");
            label(KHRDebug.GL_BUFFER, buffer, "Create Universe DSA buffer"); label(GL11.GL_VERTEX_ARRAY, vao, "Create Universe DSA array");
            before.requireSame("Original DSA name helper and labels");
        } finally { if (buffer != 0) GL15.glDeleteBuffers(buffer); if (vao != 0) GL30.glDeleteVertexArrays(vao); }
        check(!GL15.glIsBuffer(buffer) && !GL30.glIsVertexArray(vao), "Deleted DSA private names were recreated");
        before.requireSame("DSA deletion");
    }

    /**
     * Builds a separate AutoStorageIndexBuffer with the shared QUADS instance's strides and
     * generator, so the shared name is never touched, then drives the private bind that generates
     * its buffer.
     */
    private static void actualSequentialBuffer() {
        State before = State.capture(); VeilOwnedObjectNames.Counts counts = VeilOwnedObjectNames.counts(); int owned = 0;
        try {
            RenderSystem.AutoStorageIndexBuffer shared = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
            Field stride = field(RenderSystem.AutoStorageIndexBuffer.class, "vertexStride");
            Field index = field(RenderSystem.AutoStorageIndexBuffer.class, "indexStride");
            Field generator = field(RenderSystem.AutoStorageIndexBuffer.class, "generator");
            Field name = field(RenderSystem.AutoStorageIndexBuffer.class, "name");
            Constructor<RenderSystem.AutoStorageIndexBuffer> ctor = RenderSystem.AutoStorageIndexBuffer.class.getDeclaredConstructor(int.class, int.class, generator.getType());
            ctor.setAccessible(true);
            RenderSystem.AutoStorageIndexBuffer actual = ctor.newInstance(stride.getInt(shared), index.getInt(shared), generator.get(shared));
            try {
                // On this fresh instance, bind must go through the buffer wrapper exactly once.
                actual.bind(6);
                owned = name.getInt(actual);
                check(VeilOwnedObjectNames.counts().buffers() == counts.buffers() + 1, "Actual private AutoStorage.bind did not execute outer generation wrapper");
                check(GL15.glIsBuffer(owned), "Private AutoStorage name was not instantiated");
                label(KHRDebug.GL_BUFFER, owned, "Element Array Buffer Shared " + stride.getInt(shared));
                // This bind leaves the new name as the element binding, so that one slot is
                // compared against owned instead of the snapshot.
                before.requireSameExceptElement(owned, "Actual original AutoStorage.bind");
            } finally {
                // If a check threw before owned was read, the name is taken from the instance so
                // it is still deleted. Bindings are restored before the delete, and the field is
                // zeroed so the instance holds no deleted name.
                if (owned == 0) owned = name.getInt(actual); before.restore(); if (owned != 0) GL15.glDeleteBuffers(owned); name.setInt(actual, 0);
            }
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot exercise private original AutoStorageIndexBuffer", e); }
        finally { before.restore(); }
        // The outer restore also runs on reflection failures. Afterwards the name must be gone and
        // every binding, element included, must be back to the snapshot.
        check(!GL15.glIsBuffer(owned), "Deleted private AutoStorage name was recreated");
        before.requireSame("Private AutoStorage cleanup");
    }

    /**
     * A zero result must come back unchanged without any bind, and a throwing generator must
     * propagate the very same exception object without changing any binding.
     */
    private static void zeroAndThrownGeneration() {
        State before = State.capture(); VeilOwnedObjectNames.Counts counts = VeilOwnedObjectNames.counts();
        check(VeilOwnedObjectNames.buffer(ignored -> 0) == 0 && VeilOwnedObjectNames.vertexArray(ignored -> 0) == 0, "Zero generation result changed");
        check(VeilOwnedObjectNames.counts().zero() == counts.zero() + 2, "Zero generation bypass was not executed");
        IllegalStateException failure = new IllegalStateException("Private original-generation failure");
        // If buffer returns normally, the exception thrown here lands in the same catch and fails
        // the identity check.
        try { VeilOwnedObjectNames.buffer(ignored -> { throw failure; }); throw new IllegalStateException("Original generation failure was swallowed"); }
        catch (IllegalStateException observed) { check(observed == failure, "Original generation failure identity changed"); before.requireSame("Zero/failed original generation"); }
    }

    /**
     * 512 caps the readback length; a longer or absent label fails the comparison.
     */
    private static void label(int namespace, int name, String expected) {
        check(expected.equals(KHRDebug.glGetObjectLabel(namespace, name, 512)), "Actual Veil object label differs from readback: " + expected);
    }
    private static int intField(Object owner, String name) {
        try { return field(owner.getClass(), name).getInt(owner); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot inspect owned original name " + name, e); }
    }
    /**
     * setAccessible opens private fields for both reads and writes, and any reflective failure
     * becomes an IllegalStateException.
     */
    private static Field field(Class<?> owner, String name) {
        try { Field f = owner.getDeclaredField(name); f.setAccessible(true); return f; }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot inspect original field " + name, e); }
    }

    /**
     * Snapshot of the VAO, ARRAY, COPY_READ and ELEMENT bindings plus the static
     * lastImmediateBuffer of BufferUploader, all read when the instance is constructed.
     */
    private static final class State {
        private static final Field IMMEDIATE = field(BufferUploader.class, "lastImmediateBuffer");
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING), array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING), copy = GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
        /**
         * With VAO 0 the element binding is recorded as 0, so comparisons and restore ignore it.
         */
        final int element = vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        final Object immediate; private State() { try { immediate = IMMEDIATE.get(null); } catch (IllegalAccessException e) { throw new IllegalStateException(e); } }
        static State capture() { return new State(); }
        void requireSame(String where) { requireSameExceptElement(element, where); }
        void requireSameExceptElement(int expectedElement, String where) {
            State now = capture();
            // The cache is compared by identity, so even an equal but distinct object counts as a
            // change.
            check(now.vao == vao && now.array == array && now.copy == copy && now.element == expectedElement && now.immediate == immediate,
                    where + " changed inherited GL buffer/VAO state or immediate cache");
        }
        /**
         * The VAO is bound first so the element binding is restored into that VAO, and only when
         * the VAO is nonzero.
         */
        void restore() { GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array); GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, copy); if (vao != 0) GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element); try { IMMEDIATE.set(null, immediate); } catch (IllegalAccessException e) { throw new IllegalStateException(e); } }
    }
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    private VeilOwnedObjectNamesValidation() {}
}
