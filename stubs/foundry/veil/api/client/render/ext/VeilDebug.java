// Plain stand-in for the host mod foundry.veil.api.client.render.ext.VeilDebug: only what this project calls.
package foundry.veil.api.client.render.ext;

import java.util.HashMap;
import java.util.Map;

/** Names given to GL objects for debuggers; kept by kind and id. */
public class VeilDebug {
    private static final VeilDebug INSTANCE = new VeilDebug();
    private final Map<Long, String> labels = new HashMap<>();

    public static VeilDebug get() { return INSTANCE; }

    public void objectLabel(int identifier, int name, CharSequence label) { labels.put(((long) identifier << 32) | (name & 0xFFFFFFFFL), label.toString()); }
}
