// Plain stand-in for the host mod foundry.veil.api.client.render.ext.VeilDebug: only what this project calls.
package foundry.veil.api.client.render.ext;

public class VeilDebug {
}
