// Plain stand-in for the host mod nx.pingwheel.common.config.ClientConfig: only what this project calls.
package nx.pingwheel.common.config;

public class ClientConfig {
}
