/*
 * Checks the session-time store that writes BelvoLixIDSession rows through Active Objects on an
 * in-memory HSQLDB database. Reading an unknown session registers it with the current time, and
 * writing inserts or updates. Invalidation removes either one session or all sessions older than a
 * limit, and each test starts from a freshly migrated database.
 */
package com.belvolix.atlassian.common.ao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

import stubs.host.HostActiveObjects;

public class BelvoLixIDSessionStorageTest {

	private HostActiveObjects ao;
	private final BelvoLixIDSessionStorage storage = new BelvoLixIDSessionStorage();

	@Before
	public void freshDatabase() {
		// nanoTime in the URL gives each test its own in-memory database, so rows from one test
		// never reach the next.
		ao = new HostActiveObjects("jdbc:hsqldb:mem:sessions" + System.nanoTime());
		ao.migrate(BelvoLixIDSession.class);
		// The wrapper is created only for its side effect; its reference is not kept.
		new BelvoLixIDAOWrapper(Optional.of(ao));
	}

	@Test
	public void readRegistersTheSessionAndSetUpserts() {
		long before = System.currentTimeMillis();
		// The first read of an unknown id stores and returns the current time, and a second read
		// returns that same stored value.
		long registered = storage.getLastAccessTime("s1");
		assertTrue(registered >= before && registered <= System.currentTimeMillis());
		assertEquals(registered, storage.getLastAccessTime("s1"));

		// Setting works both on an existing session and on an id never seen before.
		storage.setLastAccessTime("s1", 42L);
		assertEquals(42L, storage.getLastAccessTime("s1"));
		storage.setLastAccessTime("s2", 7L);
		assertEquals(7L, storage.getLastAccessTime("s2"));
	}

	@Test
	public void invalidateRemovesTheSessionAndInvalidateInactiveOnlyOldOnes() {
		// Both calls, on an empty table and on an unknown id, must run without error.
		storage.invalidateInactive(1000L);
		storage.invalidate("unknown");

		long now = System.currentTimeMillis();
		storage.setLastAccessTime("old", now - 60000L);
		storage.setLastAccessTime("recent", now);
		storage.setLastAccessTime("gone", now);
		storage.invalidate("gone");
		// With a 30000 ms limit, the entry 60000 ms old is removed and the one stamped now stays.
		storage.invalidateInactive(30000L);

		assertNull(ao.get(BelvoLixIDSession.class, "gone"));
		assertNull(ao.get(BelvoLixIDSession.class, "old"));
		assertNotNull(ao.get(BelvoLixIDSession.class, "recent"));
		assertEquals(now, storage.getLastAccessTime("recent"));
	}
}
