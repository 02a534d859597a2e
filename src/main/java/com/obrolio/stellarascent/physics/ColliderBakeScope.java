/*
 * Tracks, per thread, which section, chunk and block coordinates a collider bake is currently
 * running for. Each scope makes itself the thread's current scope when it is built and remembers
 * the scope it replaced. Closing it restores that earlier scope, so nested scopes must be closed
 * innermost first, as try-with-resources does. Other code can look up current(), check a request
 * with matches(), and count taken shortcuts with shortcut().
 */
package com.obrolio.stellarascent.physics;

import java.util.function.BooleanSupplier;

public final class ColliderBakeScope implements AutoCloseable {
    /**
     * Holds only the innermost scope; the scopes beneath it are reached through each scope's
     * previous field.
     */
    private static final ThreadLocal<ColliderBakeScope> CURRENT = new ThreadLocal<>();

    /**
     * Field initializers run before the constructor body, so this captures the scope that was
     * current before CURRENT.set(this) replaces it.
     */
    private final ColliderBakeScope previous = CURRENT.get();
    private final Object section;
    private final Object chunk;
    private final int x;
    private final int y;
    private final int z;
    private final boolean enabled;
    private final BooleanSupplier live;
    private boolean closed;
    private int shortcuts;

    private ColliderBakeScope(Object section, Object chunk, int x, int y, int z, boolean enabled,
            BooleanSupplier live) {
        this.section = section;
        this.chunk = chunk;
        this.x = x;
        this.y = y;
        this.z = z;
        this.enabled = enabled;
        this.live = live;
        // Registering here means that creating a scope is enough to make it current. A scope that
        // is never closed stays on the thread.
        CURRENT.set(this);
    }

    public static ColliderBakeScope open(Object section, Object chunk, int x, int y, int z, boolean enabled) {
        // Liveness defaults to always true.
        return open(section, chunk, x, y, z, enabled, () -> true);
    }

    public static ColliderBakeScope open(Object section, Object chunk, int x, int y, int z, boolean enabled,
            BooleanSupplier live) {
        return new ColliderBakeScope(section, chunk, x, y, z, enabled, live);
    }

    /** Innermost open scope on this thread, or null. */
    public static ColliderBakeScope current() {
        return CURRENT.get();
    }

    public Object section() {
        return section;
    }

    public Object chunk() {
        return chunk;
    }

    /**
     * Section and chunk are compared by identity, not by equals. A disabled or closed scope never
     * matches. The live supplier is called last, only after every cheaper check has passed.
     */
    public boolean matches(Object section, Object chunk, int x, int y, int z) {
        return enabled && !closed && this.section == section && this.chunk == chunk
                && this.x == x && this.y == y && this.z == z && live.getAsBoolean();
    }

    public void shortcut() {
        shortcuts++;
    }

    public int shortcuts() {
        return shortcuts;
    }

    @Override
    public void close() {
        // A second close does nothing.
        if (closed) {
            return;
        }
        // An out-of-order close throws before setting closed, so this scope stays open and the
        // thread's current scope is unchanged.
        if (CURRENT.get() != this) {
            throw new IllegalStateException("Native collider bake scopes closed out of order");
        }
        closed = true;
        // The outermost scope clears the thread-local entry rather than setting it to null.
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
