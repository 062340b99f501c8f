package com.beldelin.platform.android;

/** A platform user: the id and the name that the platform's login answers with. */
public class BeldelinEntity {

	private final String userId;
	private final String uname;

	public BeldelinEntity(String userId, String uname) {
		this.userId = userId;
		this.uname = uname;
	}

	public String getUserId() {
		return userId;
	}

	public String getUname() {
		return uname;
	}
}
