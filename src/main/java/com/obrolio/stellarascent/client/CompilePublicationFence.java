/*
 * Runs a publication step under the owner's monitor only while a check still holds, and returns
 * whether it ran. publish compares the current value with the expected one by reference. index
 * asks CompileEpochBarrier.permits whether the captured sort still matches. Both refuse once
 * cancelled reports true.
 */
package com.obrolio.stellarascent.client;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class CompilePublicationFence {
    public static <T> boolean publish(Object owner, T expected, Supplier<T> current,
                                      BooleanSupplier cancelled, Runnable publication) {
        synchronized (owner) {
            if (current.get() != expected || cancelled.getAsBoolean()) return false;
            publication.run();
            return true;
        }
    }

    public static boolean index(Object owner, Object expected, CompileEpochBarrier.Sort captured,
                                 CompileEpochBarrier epochs, Supplier<Object> compiled,
                                 LongSupplier address, BooleanSupplier cancelled,
                                 Runnable publication) {
        // Checking and publishing inside one lock keeps any change made under the same owner lock
        // from slipping in between them.
        synchronized (owner) {
            if (cancelled.getAsBoolean()
                    || !epochs.permits(expected, captured, compiled.get(), address.getAsLong())) {
                return false;
            }
            publication.run();
            return true;
        }
    }

    private CompilePublicationFence() { }
}
