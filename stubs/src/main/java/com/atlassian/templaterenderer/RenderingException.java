// Stands in for the plug-in framework API of the Crowd host.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {
	public RenderingException(String message) {
		super(message);
	}
}
