// Stand-in for Paper's YamlConfiguration (not Paper): SnakeYAML does the parsing and writing.
package org.bukkit.configuration.file;

import com.selvevan.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> map) { super(map); }

    /** Like Paper, a missing or broken file gives an empty configuration and the error is printed. */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return new YamlConfiguration(file.isFile() ? stringKeys(new Yaml().load(Files.readString(file.toPath()))) : new LinkedHashMap<>());
        } catch (IOException | RuntimeException e) {
            StandInServer.print("Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    private static Map<String, Object> stringKeys(Object yaml) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (yaml instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? stringKeys(v) : v));
        } else if (yaml != null) {
            throw new IllegalArgumentException("the top level is not a mapping");
        }
        return out;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        // Comments in the loaded file are not kept on saving here, unlike Paper, which writes them
        // back.
        Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
