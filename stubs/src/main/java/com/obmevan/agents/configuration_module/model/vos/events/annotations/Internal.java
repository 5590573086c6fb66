// Stands in for the host's mark of an event that stays inside the host, or goes to its user interface.
package com.obmevan.agents.configuration_module.model.vos.events.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Internal {

    boolean userInterfaceEvent() default false;
}
