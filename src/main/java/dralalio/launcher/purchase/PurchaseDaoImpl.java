/*
 * Keeps purchase entitlement rows in the Room table Purchase, as the concrete implementation of
 * PurchaseDao. Writes go through either an insertion adapter or one of several reusable update
 * statements, each run inside its own transaction. Reads turn cursor rows into PurchaseEntitlement
 * objects, either once on the calling thread or as LiveData that re-runs the query whenever the
 * table changes. Every write follows the same order: check the transaction context, acquire and
 * bind a statement, begin, execute, mark success, end, and release. All statement holders share
 * the one database handle passed to the constructor.
 */
package dralalio.launcher.purchase;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDaoImpl extends PurchaseDao {
    /**
     * Database handle shared by every statement holder below; transactions, queries and
     * invalidation tracking all go through it.
     */
    private final RoomDatabase __db;

    /**
     * Writes whole entities, binding each one to the six placeholders of its INSERT statement in
     * column-list order.
     */
    private final EntityInsertionAdapter<PurchaseEntitlement> __insertAdapterOfPurchaseEntitlement;

    /**
     * Each SharedSQLiteStatement compiles its SQL once and hands the same statement back from
     * acquire when no other caller holds it, so it must be released after each use.
     */
    private final SharedSQLiteStatement __updateJwtByTokenStatement;

    private final SharedSQLiteStatement __updateJwtBySkuStatement;

    private final SharedSQLiteStatement __updateSkuByTokenStatement;

    private final SharedSQLiteStatement __updateOrderIdStatement;

    private final SharedSQLiteStatement __updatePurchaseTimeStatement;

    private final SharedSQLiteStatement __updateFlagsStatement;

    private final SharedSQLiteStatement __updateJwtAndFlagsStatement;

    /**
     * Builds all statement holders up front from the same database; none of them compiles its SQL
     * until its first acquire.
     */
    public PurchaseDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfPurchaseEntitlement = new EntityInsertionAdapter<PurchaseEntitlement>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means a row that clashes on a unique or primary key replaces
                // the stored row instead of aborting the insert.
                return "INSERT OR REPLACE INTO `Purchase` (`purchase_token`,`sku`,`purchase_time`,`order_id`,`jwt`,`flags`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PurchaseEntitlement entity) {
                if (entity.getOrderId2() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, entity.getOrderId2());
                }
                if (entity.getProductId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, entity.getProductId());
                }
                stmt.bindLong(3, entity.getPurchaseTime());
                if (entity.getOrderId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, entity.getOrderId());
                }
                if (entity.getJwt() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, entity.getJwt());
                }
                stmt.bindLong(6, entity.getFlags());
            }
        };
        this.__updateJwtByTokenStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET jwt=? WHERE purchase_token = ?";
            }
        };
        this.__updateJwtBySkuStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET jwt=? WHERE sku = ?";
            }
        };
        this.__updateSkuByTokenStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET sku=? WHERE purchase_token = ?";
            }
        };
        this.__updateOrderIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET order_id=? WHERE purchase_token = ?";
            }
        };
        this.__updatePurchaseTimeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET purchase_time=? WHERE purchase_token = ?";
            }
        };
        this.__updateFlagsStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE purchase SET flags=? WHERE purchase_token = ?";
            }
        };
        this.__updateJwtAndFlagsStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // This statement has no WHERE clause, so executing it changes every row in the
                // table.
                return "UPDATE purchase SET jwt=?, flags=?";
            }
        };
    }

    @Override
    public void updateBySku(final String sku, final String token) {
        // Room's guard against this blocking call running inside a coroutine-based transaction.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateJwtBySkuStatement.acquire();
        if (token == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, token);
        }
        // A null sku binds SQL NULL, and sku = NULL is never true in SQL, so no row is updated in
        // that case.
        if (sku == null) {
            _stmt.bindNull(2);
        } else {
            // The WHERE clause matches on sku, so every row sharing that sku receives the same jwt
            // value.
            _stmt.bindString(2, sku);
        }
        // Without setTransactionSuccessful, endTransaction rolls back, so an exception from the
        // update leaves the table unchanged.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The release is in finally so the cached statement goes back to its holder even when
            // the update throws; otherwise later callers would always get a freshly compiled copy.
            __updateJwtBySkuStatement.release(_stmt);
        }
    }

    @Override
    public void updateSku(final String purchaseToken, final String sku) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateSkuByTokenStatement.acquire();
        if (sku == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, sku);
        }
        // As with the other token-keyed updates, an unknown or null purchaseToken matches no row,
        // and the call finishes quietly with zero rows changed.
        if (purchaseToken == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, purchaseToken);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateSkuByTokenStatement.release(_stmt);
        }
    }

    @Override
    public void resetFlag(final String token, final int flags) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateJwtAndFlagsStatement.acquire();
        if (token == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, token);
        }
        // The int is widened to long for binding; SQLite stores it as an INTEGER.
        _stmt.bindLong(2, flags);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateJwtAndFlagsStatement.release(_stmt);
        }
    }

    @Override
    public void updateFlags(final String purchaseToken, final int quantity) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateFlagsStatement.acquire();
        // The quantity argument is written as the flags column of the row whose purchase_token
        // matches.
        _stmt.bindLong(1, quantity);
        if (purchaseToken == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, purchaseToken);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateFlagsStatement.release(_stmt);
        }
    }

    @Override
    public void updatePurchaseDate(final String purchaseToken, final long purchaseTime) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updatePurchaseTimeStatement.acquire();
        // The purchase time is bound as a raw long, so the stored value is exactly the number the
        // caller passes in.
        _stmt.bindLong(1, purchaseTime);
        if (purchaseToken == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, purchaseToken);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updatePurchaseTimeStatement.release(_stmt);
        }
    }

    @Override
    public void updateJwt(final String purchaseToken, final String description) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateJwtByTokenStatement.acquire();
        // The description argument becomes the new jwt value of the row whose purchase_token
        // matches.
        if (description == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, description);
        }
        if (purchaseToken == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, purchaseToken);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateJwtByTokenStatement.release(_stmt);
        }
    }

    @Override
    public List<PurchaseEntitlement> getAll() {
        final String _sql = "SELECT * FROM Purchase";
        // RoomSQLiteQuery.acquire takes a pooled query object sized for zero bind arguments; it
        // goes back to the pool in the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Passing false as maybeCopy returns the live cursor instead of an in-memory copy, so the
        // cursor must be closed before the query object is released.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the loop, so the column order
            // returned by SELECT * does not matter; a missing column throws instead of reading the
            // wrong data.
            final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
            final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
            final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
            final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
            final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
            final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            // The list is presized to the row count, so an empty table gives an empty list, never
            // null.
            final List<PurchaseEntitlement> _result = new ArrayList<PurchaseEntitlement>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PurchaseEntitlement _item;
                final String _tmpPurchaseToken;
                // Cursor.getString returns null for NULL columns, so nullable text columns reach
                // the entity as null.
                _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
                final String _tmpOrderId2;
                _tmpOrderId2 = _cursor.getString(_cursorIndexOfSku);
                final long _tmpPurchaseTime;
                _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
                final String _tmpOrderId;
                _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
                final String _tmpJwt;
                _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
                final int _tmpFlags;
                _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                _item = new PurchaseEntitlement(_tmpPurchaseToken,_tmpOrderId2,_tmpPurchaseTime,_tmpOrderId,_tmpJwt,_tmpFlags);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertAll(final List<PurchaseEntitlement> entitlements) {
        __db.assertNotSuspendingTransaction();
        // The whole list is inserted in one transaction: if any row fails, none of them stay, and
        // an empty list commits with no change.
        __db.beginTransaction();
        try {
            __insertAdapterOfPurchaseEntitlement.insert(entitlements);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<List<PurchaseEntitlement>> observeAll() {
        final String _sql = "SELECT * FROM Purchase";
        // The query object is acquired once here and reused for every re-run of the callable
        // below, which is why it is released in finalize and not after each query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The LiveData watches only the Purchase table; any committed write to it invalidates the
        // data and runs the callable again while there are active observers. The false flag means
        // the query does not run inside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[] {"Purchase"}, false, new Callable<List<PurchaseEntitlement>>() {
            @Override
            public List<PurchaseEntitlement> call() throws Exception {
                // Runs on Room's query executor, not the caller's thread, so this method returns
                // at once and the first list arrives later.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfPurchaseToken = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_token");
                    final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(_cursor, "sku");
                    final int _cursorIndexOfPurchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchase_time");
                    final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
                    final int _cursorIndexOfJwt = CursorUtil.getColumnIndexOrThrow(_cursor, "jwt");
                    final int _cursorIndexOfFlags = CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
                    final List<PurchaseEntitlement> _result = new ArrayList<PurchaseEntitlement>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final PurchaseEntitlement _item;
                        final String _tmpPurchaseToken;
                        _tmpPurchaseToken = _cursor.getString(_cursorIndexOfPurchaseToken);
                        final String _tmpOrderId2;
                        _tmpOrderId2 = _cursor.getString(_cursorIndexOfSku);
                        final long _tmpPurchaseTime;
                        _tmpPurchaseTime = _cursor.getLong(_cursorIndexOfPurchaseTime);
                        final String _tmpOrderId;
                        _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
                        final String _tmpJwt;
                        _tmpJwt = _cursor.getString(_cursorIndexOfJwt);
                        final int _tmpFlags;
                        _tmpFlags = _cursor.getInt(_cursorIndexOfFlags);
                        _item = new PurchaseEntitlement(_tmpPurchaseToken,_tmpOrderId2,_tmpPurchaseTime,_tmpOrderId,_tmpJwt,_tmpFlags);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed per run; the shared query object must outlive each
                    // call.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the shared query object back to the pool only once the callable itself
                // is garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public void updateOrderId(final String purchaseToken, final String title) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __updateOrderIdStatement.acquire();
        // The title argument is what gets stored in order_id; a null title writes SQL NULL into
        // that column.
        if (title == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, title);
        }
        if (purchaseToken == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, purchaseToken);
        }
        __db.beginTransaction();
        try {
            // As in the other updates, executeUpdateDelete reports the changed row count, but the
            // count is discarded here, so callers cannot tell a match from a miss.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateOrderIdStatement.release(_stmt);
        }
    }
}
