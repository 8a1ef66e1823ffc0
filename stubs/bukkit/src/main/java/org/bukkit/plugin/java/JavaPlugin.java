// Stand-in for the Bukkit server API: the base of a plug-in, with its plugin.yml, config.yml, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml and config.yml from the jar or folder that the plug-in's class came from; its data folder is
 * plugins/NAME in the working directory.
 */
public abstract class JavaPlugin implements Plugin {
    private final Server server = Bukkit.getServer();
    private final ClassLoader resources =
            new URLClassLoader(new URL[]{getClass().getProtectionDomain().getCodeSource().getLocation()}, null);
    private final String name;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        Map<String, Object> description;
        try (InputStream in = resources.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        name = (String) description.get("name");
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand()));
        }
        ConsoleHandler console = new ConsoleHandler();
        console.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return "[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + record.getLevel() + "]: ["
                        + name + "] " + formatMessage(record) + System.lineSeparator();
            }
        });
        logger.setUseParentHandlers(false);
        logger.addHandler(console);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Marks the plug-in enabled before onEnable and disabled before onDisable, as Bukkit does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Logger getLogger() {
        return logger;
    }

    private File configFile() {
        return new File(new File("plugins", name), "config.yml");
    }

    /** Copies the bundled config.yml to the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (!file.exists()) {
            try (InputStream in = resources.getResourceAsStream("config.yml")) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Reads the data folder's config.yml on the first call. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new FileConfiguration(configFile());
        }
        return config;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }
}
