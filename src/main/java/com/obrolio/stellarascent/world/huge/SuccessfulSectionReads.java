/*
 * Per-thread nested scopes that collect section objects by identity. open makes a new scope the
 * thread's current one. completed adds a section to the current scope and does nothing when no
 * scope is open. close restores the previous scope and must be called innermost first; a closed
 * scope reports contains as false.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class SuccessfulSectionReads implements AutoCloseable {
  private static final ThreadLocal<SuccessfulSectionReads> CURRENT = new ThreadLocal<>();
  private final SuccessfulSectionReads previous;
  private final Set<Object> sections =
      Collections.newSetFromMap(new IdentityHashMap<>());
  private boolean closed;

  private SuccessfulSectionReads() {
    previous = CURRENT.get();
    CURRENT.set(this);
  }

  public static SuccessfulSectionReads open() {
    return new SuccessfulSectionReads();
  }

  public static void completed(Object section) {
    var current = CURRENT.get();
    if (current != null) current.sections.add(section);
  }

  public boolean contains(Object section) {
    return !closed && sections.contains(section);
  }

  @Override
  public void close() {
    // A second close is a no-op.
    if (closed) return;
    if (CURRENT.get() != this)
      throw new IllegalStateException("Section read scopes closed out of order");
    closed = true;
    sections.clear();
    if (previous == null) CURRENT.remove();
    else CURRENT.set(previous);
  }
}
