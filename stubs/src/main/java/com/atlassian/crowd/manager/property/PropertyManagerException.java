// Stands in for the Crowd host API.
package com.atlassian.crowd.manager.property;

public class PropertyManagerException extends Exception {
}
