// Stands in for the host's event that collects the user interface extensions of the plug-ins, by name.
package com.obmevan.plugins.ui.events;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.nio.file.Path;
import lombok.Getter;

@Getter
public class UIExtensionEvent {

    private final Multimap<String, Path> _extensions = LinkedHashMultimap.create();
}
