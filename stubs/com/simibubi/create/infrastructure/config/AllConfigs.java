// Plain stand-in for the host mod com.simibubi.create.infrastructure.config.AllConfigs: only what this project calls.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
    private static final CServer SERVER = new CServer();

    public static CServer server() { return SERVER; }
}
