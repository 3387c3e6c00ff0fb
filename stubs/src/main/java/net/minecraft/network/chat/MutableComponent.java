// Stand-in of Minecraft's MutableComponent: literal or translated text, a colour and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    @Nullable
    private final String text;
    @Nullable
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    @Nullable
    private ChatFormatting color;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        // Any format, bold or italic included, replaces the one stored colour; Minecraft adds each
        // format to the style.
        this.color = format;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Nullable
    public ChatFormatting getColor() {
        return color;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : translate());
        siblings.forEach(s -> sb.append(s.getString()));
        return sb.toString();
    }

    private String translate() {
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        try {
            // String.format takes every Java specifier; Minecraft's translation only understands
            // %s, %n$s and %%, so other specifiers come out differently.
            return String.format(Locale.ROOT, pattern, resolved);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    JsonObject toJsonTree() {
        JsonObject json = new JsonObject();
        if (key == null) {
            json.addProperty("text", text);
        } else {
            json.addProperty("translate", key);
            if (args.length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : args) {
                    with.add(arg instanceof MutableComponent c ? c.toJsonTree()
                            : arg instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(arg)));
                }
                json.add("with", with);
            }
        }
        if (color != null) json.addProperty("color", color.getName());
        if (!siblings.isEmpty()) {
            JsonArray extra = new JsonArray();
            siblings.forEach(s -> extra.add(((MutableComponent) s).toJsonTree()));
            json.add("extra", extra);
        }
        return json;
    }
}
