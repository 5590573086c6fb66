// Stands in for the plug-in framework's mark of a class that the host loads as a plug-in.
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginImplementation {
}
