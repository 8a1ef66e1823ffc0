// Stand-in for the Bukkit server API: the one server, and a console main that loads plug-in jars and reads commands.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * A server with no players. Plug-ins are enabled, commands run and plug-ins disabled on the scheduler's main thread;
 * plug-in folders lie under plugins/ in the working directory.
 */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server() {
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.emptyList();
    }

    /** Creates the plug-in from its main class, which reads its plugin.yml, and enables it. */
    public JavaPlugin enable(Class<?> main) throws Exception {
        return scheduler.callSync(() -> {
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            pluginManager.enablePlugin(plugin);
            return plugin;
        });
    }

    /** Runs one command line such as "meta stat 1m" (a leading / allowed) for the sender. */
    public void dispatch(CommandSender sender, String line) throws Exception {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        scheduler.callSync(() -> {
            PluginCommand command = pluginManager.getPlugins().stream()
                    .map(plugin -> plugin.getCommand(words[0])).filter(Objects::nonNull).findFirst().orElse(null);
            if (command == null) {
                sender.sendMessage("Unknown command \"" + words[0] + "\".");
            } else {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
            return null;
        });
    }

    /** Disables the plug-ins in reverse order, then stops the scheduler's threads. */
    public void stop() throws Exception {
        scheduler.callSync(() -> {
            pluginManager.disablePlugins();
            return null;
        });
        scheduler.shutdown();
    }

    /** java -jar bukkit-stand-in.jar PLUGIN.jar...: enables the jars in order, then runs console lines until stop. */
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        URL[] jars = new URL[args.length];
        for (int i = 0; i < args.length; i++) {
            jars[i] = new File(args[i]).toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(jars, Server.class.getClassLoader());
        for (URL jar : jars) {
            Map<String, Object> description;
            try (URLClassLoader own = new URLClassLoader(new URL[]{jar}, null);
                 InputStream in = own.getResourceAsStream("plugin.yml")) {
                description = new Yaml().load(in);
            }
            server.enable(loader.loadClass((String) description.get("main")));
        }
        CommandSender console = new CommandSender() {
            @Override
            public boolean isOp() {
                return true;
            }

            @Override
            public void sendMessage(String message) {
                System.out.println(message);
            }
        };
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                if (!line.isBlank()) {
                    server.dispatch(console, line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
        // As a Minecraft server does, exit even if a plug-in left a thread running.
        System.exit(0);
    }
}
