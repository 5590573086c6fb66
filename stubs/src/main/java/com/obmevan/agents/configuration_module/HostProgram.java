// Stands in for the host program: loads the plug-in with the settings and data store kept in a JSON file, takes
// typed service calls from standard input, one a line (`<service> [JSON object of named parameters]`), prints each
// result as JSON, and writes the settings and data store back to the file after each call.
package com.obmevan.agents.configuration_module;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.plugins.ui.events.UIExtensionEvent;
import com.obmevan.share.processor.Processor;
import com.obmevan.sso.ldap.LDAPPlugin;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostProgram {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(final String[] args) throws Exception {
        final File file = new File(args[0]);
        final Map<String, Map<String, Object>> kept = file.exists()
                ? MAPPER.readValue(file, new TypeReference<Map<String, Map<String, Object>>>() { }) : Map.of();
        final Map<String, Object> settings = new ConcurrentHashMap<>(kept.getOrDefault("settings", Map.of()));
        final Map<String, Object> store = new ConcurrentHashMap<>(kept.getOrDefault("store", Map.of()));
        final LDAPPlugin plugin = new PluginLoader(settings, store, System.out).getPlugin();
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

        for (String line = input.readLine(); line != null; line = input.readLine()) {
            final String[] words = line.trim().split("\\s+", 2);

            if (words[0].isEmpty()) {
                continue;
            }

            try {
                final Map<String, Object> parameters = words.length > 1 ? MAPPER.readValue(words[1], Map.class) : Map.of();

                System.out.println(MAPPER.writeValueAsString(call(plugin, words[0], parameters)));
            } catch (Exception exception) {
                final Throwable error = exception instanceof InvocationTargetException ? exception.getCause() : exception;

                System.out.println("error: " + error);
            }

            MAPPER.writeValue(file, Map.of("settings", settings, "store", store));
        }

        plugin.stopPollingThread();
    }

    private static Object call(final LDAPPlugin plugin, final String service, final Map<String, Object> parameters)
            throws ReflectiveOperationException {
        if (service.equals("authenticate")) {
            return plugin.authenticate((String) parameters.get("username"), (String) parameters.get("password"))
                    .<Object>map(user -> user).orElse("no user found");
        }

        if (service.equals("ui")) {
            final UIExtensionEvent event = new UIExtensionEvent();

            for (final Method method : LDAPPlugin.class.getMethods()) {
                final Observer.Observes observes = method.getAnnotation(Observer.Observes.class);

                if (observes != null && observes.event() == UIExtensionEvent.class) {
                    method.invoke(plugin, event);
                }
            }

            return event.getExtensions().asMap();
        }

        for (final Method method : LDAPPlugin.class.getMethods()) {
            final Processor.Factory.Service annotation = method.getAnnotation(Processor.Factory.Service.class);

            if (annotation != null && service.equals(annotation.name().isEmpty() ? method.getName() : annotation.name())) {
                final Parameter[] declared = method.getParameters();
                final Object[] values = new Object[declared.length];

                for (int index = 0; index < declared.length; index++) {
                    values[index] = MAPPER.convertValue(
                            parameters.get(declared[index].getAnnotation(Processor.Factory.Service.Parameter.class).name()),
                            MAPPER.constructType(declared[index].getParameterizedType()));
                }

                return method.invoke(plugin, values);
            }
        }

        throw new IllegalArgumentException("No service " + service);
    }
}
