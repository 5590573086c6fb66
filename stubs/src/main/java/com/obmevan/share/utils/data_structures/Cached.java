// Stands in for the host's cached value: computed on first use, and again after invalidate().
package com.obmevan.share.utils.data_structures;

import java.util.function.Supplier;
import lombok.RequiredArgsConstructor;

public interface Cached<T> {

    T get();

    void invalidate();

    @RequiredArgsConstructor(staticName = "make")
    final class Default<T> implements Cached<T> {

        private final Supplier<T> _supplier;
        private T _value;

        @Override
        public synchronized T get() {
            if (_value == null) {
                _value = _supplier.get();
            }

            return _value;
        }

        @Override
        public synchronized void invalidate() {
            _value = null;
        }
    }
}
