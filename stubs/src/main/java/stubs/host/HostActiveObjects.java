// Stands in for the host's Active Objects service: net.java.ao's EntityManager on an embedded HSQLDB.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.ao.Common;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

/**
 * Column and table names are upper snake case of the accessor and interface names (LAST_ACCESS_TIME),
 * or the name an annotation gives. SQL errors come out as IllegalStateException.
 */
public class HostActiveObjects implements ActiveObjects {

	// net.java.ao logs every statement at INFO; held here so the level is not lost.
	private static final Logger aoLogger = Logger.getLogger("net.java.ao");

	private final EntityManager entityManager;

	/**
	 * @param jdbcUrl an HSQLDB url, e.g. "jdbc:hsqldb:mem:ao"
	 */
	public HostActiveObjects(String jdbcUrl) {
		entityManager = new EntityManager(new HSQLDatabaseProvider(jdbcUrl, "sa", ""));
		entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
		entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
		aoLogger.setLevel(Level.WARNING);
	}

	/**
	 * Creates (or alters) the tables of the given entity interfaces.
	 */
	@SuppressWarnings("unchecked")
	public void migrate(Class<?>... entities) {
		try {
			entityManager.migrate((Class<? extends RawEntity<?>>[]) entities);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Null when no row has this primary key.
	 */
	@Override
	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		T[] found = find(type, Common.getPrimaryKeyField(type, entityManager.getFieldNameConverter()) + " = ?", key);
		return found.length == 0 ? null : found[0];
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		try {
			return entityManager.create(type, params);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void delete(RawEntity<?>... entities) {
		try {
			entityManager.delete(entities);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
		try {
			return entityManager.find(type, criteria, parameters);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the callback on one connection and commits at the end, one transaction at a time, as row
	 * locks would make concurrent updates of one row wait.
	 */
	@Override
	public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
		try {
			return new Transaction<T>(entityManager) {
				@Override
				protected T run() {
					return callback.doInTransaction();
				}
			}.execute();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
