// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): the main class of a plug-in.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's, this can be built with new outside a plug-in loader.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;

    /** Called by the server that loads the plug-in, before it is enabled. */
    public final void init(Server server) {
        this.server = server;
    }

    @Override
    public Server getServer() {
        return this.server;
    }

    public void onEnable() {
    }
}
