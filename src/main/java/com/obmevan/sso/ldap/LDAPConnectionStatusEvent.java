/*
 * Wraps an LDAP plugin connection status in an internal event flagged for the user interface,
 * carrying the status in both its message text and its data map.
 */
package com.obmevan.sso.ldap;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import java.util.Collections;

@Internal(userInterfaceEvent = true)
public class LDAPConnectionStatusEvent extends Event {
    private final LDAPPlugin.ConnectionStatus _status;

    public LDAPConnectionStatusEvent(final LDAPPlugin.ConnectionStatus status) {
        super(EventType.OTHER_INTERNAL, "LDAP connection status updated: " + status);
        _status = status;
        // The data holds only the key "status"; Collections.singletonMap returns an immutable map.
        setData(Collections.singletonMap("status", _status));
    }
}
