package com.obrolio.stellarascent.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/** Wraps generation of Veil-owned GL buffer and VAO names so freshly reserved names become real objects. */
public final class VeilOwnedObjectNames {
    /**
     * Diagnostic counters read through counts(); they are plain statics with no synchronization,
     * so they are only meaningful when updated from one thread.
     */
    private static long bufferCalls, arrayCalls, instantiated, alreadyCreated, zeroResults;

    private static final Binding BUFFER = new Binding() {
        @Override
        public boolean exists(int name) {
            return GL15.glIsBuffer(name);
        }

        @Override
        public int current() {
            // Reads the COPY_READ binding so the temporary bind below can be undone; that target
            // is used so ARRAY and ELEMENT bindings stay untouched.
            return GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
        }

        @Override
        public void bind(int name) {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, name);
        }
    };
    private static final Binding ARRAY = new Binding() {
        @Override
        public boolean exists(int name) {
            return GL30.glIsVertexArray(name);
        }

        @Override
        public int current() {
            // Changing the VAO binding would also swap the element-array binding, so the previous
            // VAO is captured to restore both at once.
            return GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        }

        @Override
        public void bind(int name) {
            GL30.glBindVertexArray(name);
        }
    };

    /** Wraps a buffer name generation; counted only after generation succeeds. */
    public static int buffer(Operation<Integer> fresh) {
        // The counter is incremented after generate returns, so a throwing generator leaves
        // bufferCalls unchanged.
        int name = generate(fresh, BUFFER);
        ++bufferCalls;
        return name;
    }

    /** Wraps a VAO name generation; counted only after generation succeeds. */
    public static int vertexArray(Operation<Integer> fresh) {
        int name = generate(fresh, ARRAY);
        ++arrayCalls;
        return name;
    }

    /** Binds a merely reserved name once so it becomes a real object, then restores the caller's binding. */
    static int generate(Operation<Integer> fresh, Binding binding) {
        // Zero is returned untouched; a name that already exists, for example from a create-style
        // call, skips the temporary bind.
        int name = fresh.call();
        if (name == 0) { ++zeroResults; return name; }
        if (binding.exists(name)) { ++alreadyCreated; return name; }
        int caller = binding.current();
        Throwable failure = null;
        // Binding a reserved name once turns it into a real object; the caller's binding is
        // restored in finally even when this bind throws.
        try { binding.bind(name); }
        catch (RuntimeException | Error e) { failure = e; throw e; }
        finally {
            // If the bind itself failed, that error wins and a restore failure is attached as
            // suppressed; a restore failure alone propagates.
            try { binding.bind(caller); }
            catch (RuntimeException | Error restore) { if (failure == null) throw restore; if (failure != restore)failure.addSuppressed(restore); }
        }
        // Reached only when both the bind and the restore succeed.
        ++instantiated;
        return name;
    }

    interface Binding { boolean exists(int name); int current(); void bind(int name);}

    record Counts(long buffers, long arrays, long created, long existing, long zero) {}
    static Counts counts() { return new Counts(bufferCalls, arrayCalls, instantiated, alreadyCreated, zeroResults); }
    private VeilOwnedObjectNames() {}
}
