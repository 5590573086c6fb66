// Stands in for the host's JSON mapping: converts maps and beans to the given class with Jackson.
package com.obmevan.share.utils.json.mapping;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obmevan.share.utils.data_structures.Either;
import java.util.function.Function;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class Transformer<T> implements Function<Object, Either<T>> {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Class<T> _type;

    @Override
    public Either<T> apply(final Object value) {
        try {
            return Either.of(MAPPER.convertValue(value, _type));
        } catch (IllegalArgumentException exception) {
            return Either.failed(exception);
        }
    }
}
