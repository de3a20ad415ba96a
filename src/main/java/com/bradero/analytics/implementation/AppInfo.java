package com.bradero.analytics.implementation;

/**
 * The identifiers a game passes to initialize; ServerAPI builds the tracking URL from them.
 */
public class AppInfo {

	/**
	 * Stored as given; null is not checked here.
	 */
	public final String gameId;
	public final String appId;
	public final String token;
	public final String userId;

	public AppInfo(String gameId, String appId, String token, String userId) {
		this.gameId = gameId;
		this.appId = appId;
		this.token = token;
		this.userId = userId;
	}

}
