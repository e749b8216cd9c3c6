// Stand-in for the Bukkit API (org.bukkit.event.Event): an event that the server delivers.
package org.bukkit.event;

/**
 * Unlike Bukkit's Event, it needs no getHandlers.
 */
public abstract class Event {
}
