// Stands in for the host's loading of the plug-in: creates it with its info, settings, data store and PureMVC
// facade, injects them, calls its @On.Load method, and prints the notifications that the plug-in sends the host.
package com.obmevan.agents.configuration_module;

import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.sso.ldap.LDAPPlugin;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import lombok.Getter;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

@Getter
public final class PluginLoader {

    private final LDAPPlugin _plugin = new LDAPPlugin();
    private final Facade _facade = new Facade(UUID.randomUUID().toString());
    private final PluginInfo.Configuration _info;

    public PluginLoader(final Map<String, Object> settings, final Map<String, Object> store, final PrintStream out)
            throws ReflectiveOperationException {
        _info = new PluginInfo.Configuration(new Settings.Default(settings), new DataStorageProxy.Store.WithMap(store));
        _facade.registerMediator(new Mediator("host") {
            @Override
            public String[] listNotificationInterests() {
                return new String[]{"EMIT_EVENT", "HANDLE_EXCEPTION"};
            }

            @Override
            public void handleNotification(final INotification notification) {
                final Object body = notification.getBody();

                out.println(notification.getName() + ": " + (body instanceof Event
                        ? ((Event) body).getMessage() + " " + ((Event) body).getData() : body));
            }
        });

        for (final Field field : LDAPPlugin.class.getDeclaredFields()) {
            final Object value = field.isAnnotationPresent(Plugin.Inject.Info.class) ? _info
                    : field.isAnnotationPresent(Plugin.Inject.Settings.class) ? _info.getSettings()
                    : field.isAnnotationPresent(Plugin.Inject.DataStore.class) ? _info.getDataStore()
                    : field.isAnnotationPresent(Plugin.Inject.Facade.class) ? _facade : null;

            if (value != null) {
                field.setAccessible(true);
                field.set(_plugin, value);
            }
        }

        for (final Method method : LDAPPlugin.class.getMethods()) {
            if (method.isAnnotationPresent(Plugin.On.Load.class)) {
                method.invoke(_plugin);
            }
        }
    }
}
