// Stands in for the host's information on a loaded plug-in: its settings, its data store and its resource folders.
package com.obmevan.agents.configuration_module.model.vos.plugin;

import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.share.utils.settings.Settings;
import java.net.URISyntaxException;
import java.nio.file.Path;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

public final class PluginInfo {

    @Getter
    @RequiredArgsConstructor
    public static final class Configuration {

        private final Settings _settings;
        private final DataStorageProxy.Store _dataStore;

        public Path getResource(final String name) {
            try {
                return Path.of(getClass().getClassLoader().getResource(name).toURI());
            } catch (URISyntaxException exception) {
                throw new IllegalArgumentException(exception);
            }
        }
    }
}
