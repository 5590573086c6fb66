package com.obmevan.sso.ldap;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.google.common.collect.ImmutableMap;

@Internal(userInterfaceEvent = true)
public class LDAPConnectionStatusEvent extends Event {
    private final LDAPPlugin.ConnectionStatus _status;

    public LDAPConnectionStatusEvent(final LDAPPlugin.ConnectionStatus status) {
        super(EventType.OTHER_INTERNAL, "LDAP connection status updated: " + status);
        _status = status;
        // Guava's ImmutableMap rejects null values, so a null status makes this constructor throw
        // NullPointerException.
        setData(ImmutableMap.of("status", _status));
    }
}
