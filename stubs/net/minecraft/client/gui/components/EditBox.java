// Plain stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what this project calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A text field: typed characters and setValue pass the filter and the length limit, then reach the responder. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean isEditable = true;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public void insertText(String text) {
        String next = value.substring(0, cursorPos) + text + value.substring(cursorPos);
        // Minecraft trims the inserted text to fit maxLength; this stub drops the whole insert
        // when it would overflow.
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next;
        cursorPos += text.length();
        onValueChange(value);
    }

    private void onValueChange(String text) { if (responder != null) responder.accept(text); }

    public void setMaxLength(int length) { maxLength = length; if (value.length() > length) { value = value.substring(0, length); onValueChange(value); } }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { isEditable = editable; }
    public void setHint(Component hint) { this.hint = hint; }
    public void moveCursorToEnd(boolean select) { cursorPos = value.length(); }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isEditable || !isFocused() || Character.isISOControl(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled; Minecraft also handles delete, arrows, home, end, copy, cut
        // and paste.
        if (!isEditable || !isFocused() || keyCode != 259 || cursorPos == 0) return false;
        value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
        cursorPos--;
        onValueChange(value);
        return true;
    }

    @Override
    protected void renderWidget(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
