package ru.alvonor.walchemist;

/** What a watcher and the handler pass along with a player's brewing. */
public class BrewContext {
}
