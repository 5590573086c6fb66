// Stands in for the host's event: a type, a message and its data.
package com.obmevan.agents.configuration_module.model.vos.events;

import java.util.Map;
import lombok.Data;

@Data
public class Event {

    private final EventType _type;
    private final String _message;
    private Map<String, ?> _data;
}
