// Stand-in for the Bukkit API and the Minecraft server (org.bukkit.Server): loads the plug-in, delivers its
// events through the plug-in manager and drives its scheduler's ticks.
package org.bukkit;

import java.io.InputStream;
import java.util.Properties;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return this.scheduler;
    }

    /** Loads the class that plugin.yml names as main, and enables it. */
    public JavaPlugin loadPlugin() throws Exception {
        Properties description = new Properties();
        // plugin.yml's top-level "key: value" lines read as properties
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description.load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getProperty("main")).getDeclaredConstructor().newInstance();
        plugin.init(this);
        plugin.onEnable();
        return plugin;
    }
}
