/* Stand-in for MobileAppTracker's response listener (see MobileAppTracker). */
package com.mobileapptracker;

import org.json.JSONObject;

public interface MATResponse {

	void didSucceedWithData(JSONObject data);
}
