// Stands in for the host's processor: @Service marks a method that the host calls by name.
package com.obmevan.share.processor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Processor {

    public static final class Factory {

        @Retention(RetentionPolicy.RUNTIME)
        public @interface Service {

            String name() default "";

            String description() default "";

            @Retention(RetentionPolicy.RUNTIME)
            @interface Parameter {

                String name();
            }
        }
    }
}
