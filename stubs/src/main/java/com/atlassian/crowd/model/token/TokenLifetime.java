// Stands in for the Crowd host API.
package com.atlassian.crowd.model.token;

public final class TokenLifetime {
	public static final TokenLifetime USE_DEFAULT = new TokenLifetime();

	private TokenLifetime() {
	}
}
