// Stand-in for Paper's JavaPlugin (not Paper): data folder, config.yml, jar resources, commands and a logger
// whose lines go to the stand-in console.
package org.bukkit.plugin.java;

import com.selvevan.standin.StandInServer;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private StandInServer server;
    private PluginMeta meta;
    private File dataFolder;
    private File jar;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    /** Called by the stand-in server once, before the plugin is enabled; jar is null for built-in stand-ins. */
    public final void init(StandInServer server, PluginMeta meta, File dataFolder, File jar) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.jar = jar;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                StandInServer.print("[" + r.getLevel() + "] [" + meta.getName() + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : " - " + r.getThrown()));
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        meta.commands().forEach((name, spec) -> commands.put(name, new PluginCommand(name,
                spec instanceof Map<?, ?> m && m.get("usage") != null ? m.get("usage").toString() : null, this)));
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Called by the stand-in server; runs onEnable or onDisable on a change. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return meta.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    public final PluginMeta getPluginMeta() { return meta; }
    public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }
    public final Map<String, PluginCommand> commands() { return commands; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * No defaults are attached here; Paper's reloadConfig also sets the jar's config.yml as the
     * config's defaults.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(configFile()); }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // A missing resource does nothing here; Paper's saveDefaultConfig throws
            // IllegalArgumentException when the jar has no config.yml.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save the default config.yml", e);
        }
    }

    /** A file from the plugin's own jar, or null. */
    public InputStream getResource(String name) {
        if (jar == null) return null;
        try (JarFile j = new JarFile(jar)) {
            ZipEntry e = j.getEntry(name);
            return e == null ? null : new ByteArrayInputStream(j.getInputStream(e).readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }
}
