// Host stand-in: Atlassian's ActiveObjects, handing on to net.java.ao's EntityManager over an in-memory HSQLDB.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.java.ao.Common;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class HostActiveObjects implements ActiveObjects {
    static {
        // net.java.ao 0.8.2 asserts wrongly when caching one-to-many relations; a product runs it without -ea
        RawEntity.class.getClassLoader().setPackageAssertionStatus("net.java.ao", false);
    }

    // net.java.ao logs every SQL statement at INFO through java.util.logging.
    private static final java.util.logging.Logger AO_LOGGER = java.util.logging.Logger.getLogger("net.java.ao");

    private final EntityManager entityManager;

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    public HostActiveObjects(String jdbcUrl) {
        AO_LOGGER.setLevel(java.util.logging.Level.WARNING);
        entityManager = new EntityManager(jdbcUrl, "sa", "");
        // Columns as the plug-in's SQL names them: CONN_UID, LAST_MODIFIED_TIME, SYNC_STATUS_ID ...
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        // Table names carry no AO_ prefix with the plug-in's hash, which the product's
        // ActiveObjects puts before each plug-in table.
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
    }

    private static <T> T sql(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void migrate(Class<?>... entities) {
        sql(() -> {
            entityManager.migrate((Class<? extends RawEntity<?>>[]) entities);
            return null;
        });
    }

    void dispose() {
        entityManager.getProvider().dispose();
    }

    // One transaction at a time, as the product's database transactions keep callers apart: net.java.ao 0.8.2 shares one
    // cached entity per row and one relations cache between callers, and that relations cache fails under contention.
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        // No database transaction is opened here, so writes made before the callback throws stay,
        // where ActiveObjects would roll them back.
        return callback.doInTransaction();
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> entityManager.create(type, params));
    }

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        // ActiveObjects answers null for a missing row, EntityManager.get does not look
        T[] found = find(type, Common.getPrimaryKeyField(type, entityManager.getFieldNameConverter()) + " = ?", key);
        return found.length == 0 ? null : found[0];
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return sql(() -> entityManager.find(type));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager.find(type, query));
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... params) {
        return sql(() -> entityManager.find(type, criteria, params));
    }

    public <K> int count(Class<? extends RawEntity<K>> type) {
        return sql(() -> entityManager.count(type));
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return sql(() -> entityManager.count(type, query));
    }

    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... params) {
        String table = entityManager.getTableNameConverter().getName(type);
        return sql(() -> {
            try (Connection connection = entityManager.getProvider().getConnection();
                    PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE " + criteria)) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return statement.executeUpdate();
            }
        });
    }
}
