// Stand-in of NeoForge's ModConfigSpec: typed config values with defaults, comments and ranges, addressed by dotted paths.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Unlike NeoForge's correct, this never removes keys the spec does not define; it only writes
     * defaults for missing or invalid values and refreshes comments.
     */
    @Override
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            // An int outside its range is replaced by its default here, where NeoForge clamps it
            // to the nearest bound.
            if (!value.isValid(find(config, value.path))) {
                makeParents(config, value.path);
                config.set(value.path, value.defaultValue);
                changed = true;
            }
            String comment = value.comment();
            if (!comment.isEmpty() && !comment.equals(config.getComment(value.path))) {
                config.setComment(value.path, comment);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            value.accept(find(config, value.path));
        }
    }

    private static Object find(UnmodifiableConfig config, List<String> path) {
        Object current = config;
        for (String key : path) {
            if (!(current instanceof UnmodifiableConfig section)) {
                return null;
            }
            current = section.get(List.of(key));
        }
        return current;
    }

    private static void makeParents(CommentedConfig config, List<String> path) {
        for (int i = 1; i < path.size(); i++) {
            List<String> parent = path.subList(0, i);
            if (!(find(config, parent) instanceof Config)) {
                config.set(parent, config.createSubConfig());
            }
        }
    }

    /**
     * Only boolean and int values can be defined; NeoForge's builder also defines longs, doubles,
     * enums, strings and lists.
     */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] pendingComment = new String[0];

        public Builder() {
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("Attempted to pop more sections than were pushed");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            pendingComment = lines.clone();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (min > max || defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Bad range or default for " + path + ": " + defaultValue + " in " + min + " ~ " + max);
            }
            return add(new IntValue(fullPath(path), defaultValue, min, max, takeComment()));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> other : values) {
                if (other.path.equals(value.getPath())) {
                    throw new IllegalArgumentException("Config value defined twice: " + String.join(".", value.getPath()));
                }
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private String[] takeComment() {
            String[] lines = pendingComment;
            pendingComment = new String[0];
            return lines;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] commentLines;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String[] commentLines) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.commentLines = commentLines;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public T get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return value;
        }

        abstract boolean isValid(Object raw);

        String extraComment() {
            return null;
        }

        String comment() {
            List<String> lines = new ArrayList<>(Arrays.asList(commentLines));
            if (extraComment() != null) {
                lines.add(extraComment());
            }
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(text.length() == 0 ? "" : "\n").append(' ').append(line);
            }
            return text.toString();
        }

        @SuppressWarnings("unchecked")
        void accept(Object raw) {
            value = isValid(raw) ? (T) raw : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] commentLines) {
            super(path, defaultValue, commentLines);
        }

        @Override
        boolean isValid(Object raw) {
            return raw instanceof Boolean;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max, String[] commentLines) {
            super(path, defaultValue, commentLines);
            this.min = min;
            this.max = max;
        }

        @Override
        boolean isValid(Object raw) {
            return raw instanceof Integer i && i >= min && i <= max;
        }

        @Override
        String extraComment() {
            return "Range: " + min + " ~ " + max;
        }
    }
}
