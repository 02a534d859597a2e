// Plain stand-in for Minecraft's net.minecraft.client.KeyMapping: only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** Key state kept plainly: presses are counted by click and set by setDown. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) { this.name = name; this.key = type.getOrCreate(keyCode); this.category = category; ALL.add(this); }
    /**
     * The conflict context is ignored in this stub, unlike NeoForge, which keeps it for checking
     * key conflicts.
     */
    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) { this(name, type, keyCode, category); }

    public static void click(InputConstants.Key key) { for (KeyMapping m : ALL) if (m.key == key) m.clickCount++; }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean matches(int keyCode, int scanCode) { return key.getType() == InputConstants.Type.KEYSYM ? key.getValue() == keyCode : key.getValue() == scanCode; }
    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    /** The key's name: its character for printable keys, F1 to F25 for function keys, otherwise its code. */
    public Component getTranslatedKeyMessage() {
        // Names come only from the key code here, unlike the game, which names keys from the
        // keyboard layout or from translations.
        int code = key.getValue();
        if (code >= 33 && code <= 96) return Component.literal(Character.toString(code));
        if (code >= 290 && code <= 314) return Component.literal("F" + (code - 289));
        return Component.literal(code == 32 ? "Space" : Integer.toString(code));
    }
}
