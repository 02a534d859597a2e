// Plain stand-in for Minecraft's net.minecraft.network.chat.Component: only what this project calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();

    /** The text of this component followed by that of its siblings. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        copy.setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents.LiteralContents(text)); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }
    static MutableComponent empty() { return new MutableComponent(PlainTextContents.EMPTY); }

    /** Components as JSON text: "text" or "translate" and "with", a "color", and the siblings in "extra". */
    final class Serializer {
        private Serializer() {}

        /**
         * This stub ignores the registries and writes only "text" or "translate" with "with", a
         * hex "color" and "extra". Minecraft's serializer also writes other style fields such as
         * bold, underlined and click and hover events, and it writes named colours by name.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) { return tree(component).toString(); }

        private static JsonObject tree(Component component) {
            JsonObject json = new JsonObject();
            if (component.getContents() instanceof TranslatableContents t) {
                json.addProperty("translate", t.getKey());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.getArgs()) { if (arg instanceof Component c) with.add(tree(c)); else with.add(String.valueOf(arg)); }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", component.getContents().text());
            }
            if (component.getStyle().getColor() != null) json.addProperty("color", String.format("#%06X", component.getStyle().getColor()));
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(tree(sibling));
                json.add("extra", extra);
            }
            return json;
        }
    }
}
