// Stand-in for the Bukkit server API: marks a member that may misbehave when used carelessly.
package org.bukkit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Warning {
}
