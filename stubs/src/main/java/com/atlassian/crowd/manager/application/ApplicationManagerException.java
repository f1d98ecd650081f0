// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.application;

public class ApplicationManagerException extends Exception {
}
