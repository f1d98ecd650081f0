package com.belvolix.atlassian.common.ao;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

/**
 * Stores session last-access times through Active Objects; every method fails with a
 * NullPointerException if no ActiveObjects instance has been set on the wrapper.
 */
public class BelvoLixIDSessionStorage {

	/**
	 * For an unknown id this creates the row with the current time and returns it, so a read also
	 * registers the session.
	 */
	public long getLastAccessTime(final String id) {
		/* call the Active Objects service in a transactional manner using the TransactionCallback class and it as parameter to its executeInTransaction method */
		Long lastAccessTime = BelvoLixIDAOWrapper.getActiveObjects().executeInTransaction(new TransactionCallback<Long>() {
			@Override
			public Long doInTransaction() {
				BelvoLixIDSession session = BelvoLixIDAOWrapper.getActiveObjects().get(BelvoLixIDSession.class,id);
				if (session == null) {
					session = BelvoLixIDAOWrapper.getActiveObjects().create(BelvoLixIDSession.class,new DBParam("ID", id),new DBParam("LAST_ACCESS_TIME", System.currentTimeMillis()));
				}
				return session.getLastAccessTime();
			}
		});
		// Auto-unboxing; the callback always returns a value, so this does not see null.
		return lastAccessTime;
	}
	
	/**
	 * Upsert: updates an existing row, otherwise creates one with the given time instead of the
	 * current time.
	 */
	public void setLastAccessTime(final String id, final long lastAccessTime) {
		/* call the Active Objects service in a transactional manner using the TransactionCallback class and it as parameter to its executeInTransaction method */
		BelvoLixIDAOWrapper.getActiveObjects().executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				BelvoLixIDSession session = BelvoLixIDAOWrapper.getActiveObjects().get(BelvoLixIDSession.class,id);
				if (session != null) {
					session.setLastAccessTime(lastAccessTime);
					session.save();
				}
				else {
					BelvoLixIDAOWrapper.getActiveObjects().create(BelvoLixIDSession.class,new DBParam("ID", id),new DBParam("LAST_ACCESS_TIME", lastAccessTime));
				}
				return null;
			}
		});
	}
	
	/**
	 * Deleting an id that does not exist does nothing.
	 */
	public void invalidate(final String id) {
		/* call the Active Objects service in a transactional manner using the TransactionCallback class and it as parameter to its executeInTransaction method */
		BelvoLixIDAOWrapper.getActiveObjects().executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				BelvoLixIDSession session = BelvoLixIDAOWrapper.getActiveObjects().get(BelvoLixIDSession.class,id);
				if (session != null) {
					BelvoLixIDAOWrapper.getActiveObjects().delete(session);
				}
				return null;
			}
		});
	}
	
	/**
	 * Deletes every session last accessed more than inactiveDuration milliseconds ago; with now at
	 * 1,000,000 and a duration of 600,000, rows older than 400,000 are removed.
	 */
	public void invalidateInactive(final long inactiveDuration) {
		
		// The cutoff is computed once before the transaction, so all rows are compared against the
		// same instant.
		final long inactiveTime = (System.currentTimeMillis() - inactiveDuration);
		BelvoLixIDAOWrapper.getActiveObjects().executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				// Strict less-than keeps a session whose access time equals the cutoff exactly.
				BelvoLixIDSession[] inactiveSessions = BelvoLixIDAOWrapper.getActiveObjects().find(BelvoLixIDSession.class,"LAST_ACCESS_TIME < ?",inactiveTime);
				BelvoLixIDAOWrapper.getActiveObjects().delete(inactiveSessions);
				return null;
			}
		});
	}
}
