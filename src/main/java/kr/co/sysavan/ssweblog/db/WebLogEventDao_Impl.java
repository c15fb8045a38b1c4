/*
 * Reads and writes WebLogEvent rows through the given Room database. insert writes a batch, getAll
 * reads the oldest rows up to a count, and deletes removes every row whose id is at most a given
 * value. Each method wraps its work in a Callable and runs it through CoroutinesRoom.execute,
 * which suspends the calling coroutine. Because AUTOINCREMENT ids only grow, calling getAll(50)
 * and then deletes with the last id returned removes exactly the rows that were read, even if new
 * rows arrived in between.
 */
package kr.co.sysavan.ssweblog.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kr.co.sysavan.ssweblog.db.entity.WebLogEvent;

public final class WebLogEventDao_Impl implements WebLogEventDao {
    private final RoomDatabase __db;
    /**
     * Compiles the insert statement once and reuses it for every row of every batch.
     */
    private final EntityInsertionAdapter<WebLogEvent> __insertionAdapterOfWebLogEvent;
    /**
     * A single prepared DELETE shared between calls; each use must acquire it and then release it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeletes;

    public WebLogEventDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWebLogEvent = new EntityInsertionAdapter<WebLogEvent>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT id. A nonzero id is stored as given, and under OR ABORT a
                // duplicate id makes the statement fail.
                return "INSERT OR ABORT INTO `WebLogEvent` (`event_json`,`id`) VALUES (?,nullif(?, 0))";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, WebLogEvent value) {
                // The event_json column is NOT NULL, so a null bound here makes the insert fail
                // with a constraint error instead of storing an empty row.
                if (value.getEventJson() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getEventJson());
                }
                statement.bindLong(2, value.getId());
            }
        };
        this.__preparedStmtOfDeletes = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Example: with ids 1 to 10 present, deletes(7) removes ids 1 to 7 and keeps 8 to
                // 10; a maxId below the smallest id deletes nothing.
                return "DELETE FROM weblogevent where id <= ?";
            }
        };
    }

    @Override
    public Object insert(final WebLogEvent[] webLogEvent, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The whole array goes into one transaction, so if any row fails, none of the
                // batch is kept.
                WebLogEventDao_Impl.this.__db.beginTransaction();
                try {
                    WebLogEventDao_Impl.this.__insertionAdapterOfWebLogEvent.insert(webLogEvent);
                    WebLogEventDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WebLogEventDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deletes(final long maxId, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired and bound outside the transaction, and the outer
                // finally releases it even when the delete throws.
                SupportSQLiteStatement _stmt = WebLogEventDao_Impl.this.__preparedStmtOfDeletes.acquire();
                _stmt.bindLong(1, maxId);
                try {
                    WebLogEventDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        WebLogEventDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        WebLogEventDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    WebLogEventDao_Impl.this.__preparedStmtOfDeletes.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object getAll(int maxCount, Continuation<? super List<WebLogEvent>> $completion) {
        // Rows come oldest first by id. A negative maxCount means no limit in SQLite, so every row
        // is returned.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM weblogevent ORDER BY ID ASC LIMIT ?", 1);
        _statement.bindLong(1, maxCount);
        CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false means the read runs outside a transaction context. The cancellation signal lets
        // cancelling the coroutine abort the running query.
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<List<WebLogEvent>>() {
            @Override
            public List<WebLogEvent> call() throws Exception {
                Cursor _cursor = DBUtil.query(WebLogEventDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "event_json");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    List<WebLogEvent> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        WebLogEvent _item = new WebLogEvent(_cursor.isNull(_cursorIndexOfEventJson) ? null : _cursor.getString(_cursorIndexOfEventJson), _cursor.getLong(_cursorIndexOfId));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closes the cursor and then releases the pooled query, so the RoomSQLiteQuery
                    // can be reused by later calls.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
