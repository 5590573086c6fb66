// Stands in for the host's type of a plug-in that logs users in.
package com.obmevan.agents.configuration_module.model.interfaces;

import java.util.Optional;

public interface AuthenticationPlugin {

    Optional<User> authenticate(String username, String password);
}
