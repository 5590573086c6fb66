// Stands in for the host's plug-in type: the annotations by which the host injects a plug-in's parts and loads it.
package com.obmevan.agents.configuration_module.model.interfaces;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Plugin {

    interface Inject {

        @Retention(RetentionPolicy.RUNTIME)
        @interface Info {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @interface Settings {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @interface DataStore {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @interface Facade {
        }
    }

    interface On {

        @Retention(RetentionPolicy.RUNTIME)
        @interface Load {
        }
    }
}
