/*
 * Reports a compile task's lifecycle state. SUCCESSFUL, CANCELLED and FAILED are terminal; QUEUED
 * and PENDING are not.
 */
package com.obrolio.stellarascent.client;

public interface NativeCompileTerminalTask {
    State stellarAscent$terminal();
    enum State {
        QUEUED, PENDING, SUCCESSFUL, CANCELLED, FAILED;
        public boolean terminal() {
            return this == SUCCESSFUL || this == CANCELLED || this == FAILED;
        }
        public boolean successful() {
            return this == SUCCESSFUL;
        }
    }
}
