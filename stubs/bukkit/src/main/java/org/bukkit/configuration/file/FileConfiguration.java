// Stand-in for the Bukkit server API: a plug-in's config.yml, read by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** Absent keys give null, 0, false or an empty list, as in Bukkit. */
public class FileConfiguration {
    private final Object root;

    public FileConfiguration(File file) {
        // A missing or unreadable file throws here, whereas Bukkit's
        // YamlConfiguration.loadConfiguration logs the error and gives an empty configuration.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            root = new Yaml().load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value != null) {
                    strings.add(value.toString());
                }
            }
        }
        return strings;
    }
}
