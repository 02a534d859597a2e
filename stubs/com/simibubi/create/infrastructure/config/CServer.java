// Plain stand-in for the host mod com.simibubi.create.infrastructure.config.CServer: only what this project calls.
package com.simibubi.create.infrastructure.config;

/** Create's server settings, at their defaults. */
public class CServer {
    public final CLogistics logistics = new CLogistics();
}
