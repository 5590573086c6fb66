// Stands in for the host's helper that adds a plug-in's user interface files to a UIExtensionEvent.
package com.obmevan.plugins.ui.helpers;

import com.obmevan.plugins.ui.events.UIExtensionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ExtensionHelper {

    private final UIExtensionEvent _event;

    public void addFromDirectory(final String name, final Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> _event.getExtensions().put(name, file));
        }
    }
}
