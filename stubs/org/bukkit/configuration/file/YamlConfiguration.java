/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A ConfigurationSection read from and written to a YAML file through snakeyaml. */
public final class YamlConfiguration extends ConfigurationSection {

    /** Replaces the tree with the file's; throws when the file is no YAML or its top no map. */
    public void load(File file) throws IOException {
        if (!(new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8)) instanceof Map<?, ?> top)) {
            throw new IOException(file + " enthaelt keine YAML-Map.");
        }
        fill(top);
    }

    /** Writes the whole tree as block-style YAML. */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()), StandardCharsets.UTF_8);
    }
}
