// Stands in for the host's validation helpers.
package com.obmevan.share.utils.validate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class Validate {

    @SafeVarargs
    public static <T> List<T> filterValid(final T... values) {
        return Arrays.stream(values)
                .filter(value -> value != null && !value.toString().isEmpty())
                .collect(Collectors.toList());
    }
}
