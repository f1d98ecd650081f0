// Stands in for the Crowd host API.
package com.atlassian.crowd.search;

public final class EntityDescriptor {
	/**
	 * Carries no entity type, unlike Crowd's descriptors.
	 */
	private static final EntityDescriptor USER = new EntityDescriptor();
	private static final EntityDescriptor GROUP = new EntityDescriptor();

	private EntityDescriptor() {
	}

	public static EntityDescriptor user() {
		return USER;
	}

	public static EntityDescriptor group() {
		return GROUP;
	}
}
