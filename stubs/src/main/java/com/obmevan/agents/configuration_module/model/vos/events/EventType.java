// Stands in for the host's kinds of event.
package com.obmevan.agents.configuration_module.model.vos.events;

public enum EventType {
    OTHER_INTERNAL
}
