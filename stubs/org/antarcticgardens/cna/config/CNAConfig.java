// Plain stand-in for the host mod org.antarcticgardens.cna.config.CNAConfig: only what this project calls.
package org.antarcticgardens.cna.config;

public class CNAConfig {
}
