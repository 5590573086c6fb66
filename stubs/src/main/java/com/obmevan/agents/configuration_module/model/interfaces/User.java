// Stands in for the host's user type: a user name and the roles, each a value named by its string.
package com.obmevan.agents.configuration_module.model.interfaces;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import java.util.List;
import lombok.Value;

public interface User {

    String getUsername();

    List<Role> getRoles();

    @Value
    class Role {

        @JsonValue
        String _name;

        public static Optional<Role> get(final String name) {
            return Strings.isNullOrEmpty(name) ? Optional.absent() : Optional.of(new Role(name));
        }

        @Override
        public String toString() {
            return _name;
        }
    }
}
