// Stands in for the host's Either: a value, or the exception that kept it from being made.
package com.obmevan.share.utils.data_structures;

import com.google.common.base.Throwables;
import java.util.Optional;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class Either<T> {

    @Getter
    private final T _val;
    private final Exception _exception;

    public static <T> Either<T> of(final T value) {
        return new Either<>(value, null);
    }

    public static <T> Either<T> failed(final Exception exception) {
        return new Either<>(null, exception);
    }

    public boolean hasValue() {
        return _val != null;
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(_val);
    }

    public T getOrRethrow() {
        if (_exception != null) {
            Throwables.throwIfUnchecked(_exception);
            throw new IllegalStateException(_exception);
        }

        return _val;
    }
}
