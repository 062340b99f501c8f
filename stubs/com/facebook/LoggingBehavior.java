/* Stand-in for the Facebook SDK's logging switches (see Settings). */
package com.facebook;

public enum LoggingBehavior {
	INCLUDE_ACCESS_TOKENS, REQUESTS
}
