// Stand-in for the Bukkit API's FileConfiguration: top-level YAML keys, read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class FileConfiguration {
    private Map<Object, Object> values = new LinkedHashMap<>();

    /**
     * Paths are flat top-level keys here, whereas Bukkit splits a path at dots into nested
     * sections.
     */
    public Object get(String path) {
        return values.get(path);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean bool ? bool : def;
    }

    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(values);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(Files.readString(file.toPath()));
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex.getMessage());
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException(file + " does not hold a map of keys");
        }
        values = loaded == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<?, ?>) loaded);
    }
}
