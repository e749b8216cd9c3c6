// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): a plug-in that a server has loaded.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();
}
