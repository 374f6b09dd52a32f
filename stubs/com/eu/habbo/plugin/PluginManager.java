// Stand-in for the host's plugin manager: loads each plugin.json's main class and delivers events.
package com.eu.habbo.plugin;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {

    public final List<HabboPlugin> plugins = new ArrayList<>();
    private final Map<Method, EventListener> handlers = new LinkedHashMap<>();

    public void loadPlugins() throws Exception {
        ClassLoader loader = PluginManager.class.getClassLoader();
        // Finds plugin.json on the class path, whereas the host reads it from plugin jars in its
        // plugins folder.
        for (URL url : Collections.list(loader.getResources("plugin.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                String main = JsonParser.parseReader(reader).getAsJsonObject().get("main").getAsString();
                HabboPlugin plugin = (HabboPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
                this.plugins.add(plugin);
                plugin.onEnable();
            }
        }
    }

    public void registerEvents(HabboPlugin plugin, EventListener listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                this.handlers.put(method, listener);
            }
        }
    }

    public void fireEvent(Object event) throws Exception {
        for (Map.Entry<Method, EventListener> handler : this.handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
    }
}
