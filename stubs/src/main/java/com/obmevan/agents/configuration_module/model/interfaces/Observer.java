// Stands in for the host's observer type: @Observes marks the method that the host sends an event class to.
package com.obmevan.agents.configuration_module.model.interfaces;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Observer {

    @Retention(RetentionPolicy.RUNTIME)
    @interface Observes {

        Class<?> event();
    }
}
