// Stands in for the host's data store of a plug-in: keyed values, selected by patterns where * matches anything.
package com.obmevan.agents.configuration_module.model.proxies;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import lombok.AllArgsConstructor;

public final class DataStorageProxy {

    public interface Store {

        Collection<Object> select(String pattern);

        void set(String key, Object value);

        void removeSelected(String pattern);

        @AllArgsConstructor
        class WithMap implements Store {

            private final Map<String, Object> _map;

            private static Predicate<String> matching(final String pattern) {
                return Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q")).asMatchPredicate();
            }

            @Override
            public synchronized Collection<Object> select(final String pattern) {
                final Predicate<String> matching = matching(pattern);

                return _map.entrySet().stream()
                        .filter(entry -> matching.test(entry.getKey()))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toList());
            }

            @Override
            public synchronized void set(final String key, final Object value) {
                _map.put(key, value);
            }

            @Override
            public synchronized void removeSelected(final String pattern) {
                _map.keySet().removeIf(matching(pattern));
            }
        }
    }
}
