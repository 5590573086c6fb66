// Stands in for the host's settings of a plug-in: named values, read back under the asked type.
package com.obmevan.share.utils.settings;

import com.google.common.base.Optional;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import lombok.AllArgsConstructor;

public interface Settings {

    Optional<Object> get(String key);

    void set(String key, Object value);

    Set<String> keys();

    default Optional<String> getString(final String key) {
        return get(key).transform(String::valueOf);
    }

    default Optional<Boolean> getBoolean(final String key) {
        return getString(key).transform(Boolean::parseBoolean);
    }

    default Optional<Integer> getInteger(final String key) {
        return getNumber(key, Number::intValue, Integer::valueOf);
    }

    default Optional<Long> getLong(final String key) {
        return getNumber(key, Number::longValue, Long::valueOf);
    }

    private <N> Optional<N> getNumber(final String key, final Function<Number, N> narrow, final Function<String, N> parse) {
        return get(key).transform(value -> value instanceof Number ? narrow.apply((Number) value) : parse.apply(value.toString()));
    }

    @AllArgsConstructor
    class Default implements Settings {

        private final Map<String, Object> _values;

        public Default() {
            this(new ConcurrentHashMap<>());
        }

        @Override
        public Optional<Object> get(final String key) {
            return Optional.fromNullable(_values.get(key));
        }

        @Override
        public void set(final String key, final Object value) {
            _values.put(key, value);
        }

        @Override
        public Set<String> keys() {
            return _values.keySet();
        }
    }
}
