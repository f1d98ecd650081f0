// Stands in for the Crowd host API.
package com.atlassian.crowd.model.token;

public interface Token {
	String getRandomHash();
}
