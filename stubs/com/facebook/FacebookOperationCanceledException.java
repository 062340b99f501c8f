/* Stand-in for the Facebook SDK's error when the player closes a dialog (see widget.WebDialog). */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
