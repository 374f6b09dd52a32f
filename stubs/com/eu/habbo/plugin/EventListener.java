// Stand-in for the host's marker of a class that handles events.
package com.eu.habbo.plugin;

public interface EventListener {
}
