/* Stand-in for the Facebook SDK's settings: it keeps the logging behaviours turned on. */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public class Settings {

	public static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

	public static void addLoggingBehavior(LoggingBehavior behavior) {
		loggingBehaviors.add(behavior);
	}
}
