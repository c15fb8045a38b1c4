/*
 * Builds the Room database that holds one table, WebLogEvent, whose rows pair a JSON text with an
 * auto-incrementing id. createOpenHelper plugs schema creation, lifecycle callbacks and schema
 * validation into the SQLite open helper. createInvalidationTracker registers the table so
 * observers are told of writes to it. The onOpen step stores the opened handle in mDatabase, and
 * webLogEventDao hands out one DAO per database object.
 */
package kr.co.sysavan.ssweblog.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of WebLogDatabase at schema version 2, holding the single WebLogEvent table.
 * The DAO is created lazily and then shared.
 */
public final class WebLogDatabase_Impl extends WebLogDatabase {
    /**
     * Volatile so that the unlocked null check in webLogEventDao sees a DAO fully built by another
     * thread, never a half-built one.
     */
    private volatile WebLogEventDao _webLogEventDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate carries schema version 2, and RoomOpenHelper uses it to create, migrate and
        // validate the schema. The two hash strings passed after it are the identity hashes that
        // RoomOpenHelper checks against room_master_table when it opens the file.
        RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `WebLogEvent` (`event_json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id makes INSERT OR REPLACE overwrite the same single row, so the
                // stored hash always matches the schema that was just created.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '217838cb27a0abeb68556abca1943ace')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `WebLogEvent`");
                // Dropping tables counts as a destructive migration, so each registered callback
                // is told of it; mCallbacks is null when no callbacks were added.
                if (WebLogDatabase_Impl.this.mCallbacks != null) {
                    Iterator<? extends RoomDatabase.Callback> it = WebLogDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        it.next().onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (WebLogDatabase_Impl.this.mCallbacks != null) {
                    Iterator<? extends RoomDatabase.Callback> it = WebLogDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        it.next().onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored and the invalidation tracker is set up before any user
                // onOpen callback runs, so those callbacks already see a tracked, usable database.
                WebLogDatabase_Impl.this.mDatabase = _db;
                WebLogDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (WebLogDatabase_Impl.this.mCallbacks != null) {
                    Iterator<? extends RoomDatabase.Callback> it = WebLogDatabase_Impl.this.mCallbacks.iterator();
                    while (it.hasNext()) {
                        it.next().onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text sync triggers before a migration runs; the empty shadow-table
                // map below shows that this schema has no such tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Compares the expected layout with what TableInfo.read finds in the file. The
            // expected layout is event_json TEXT NOT NULL, id INTEGER NOT NULL as primary key
            // position 1, and no foreign keys or indices. Any difference fails validation, and the
            // message shows both layouts.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsWebLogEvent = new HashMap<>(2);
                _columnsWebLogEvent.put("event_json", new TableInfo.Column("event_json", "TEXT", true, 0, null, 1));
                _columnsWebLogEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysWebLogEvent = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesWebLogEvent = new HashSet<>(0);
                TableInfo _infoWebLogEvent = new TableInfo("WebLogEvent", _columnsWebLogEvent, _foreignKeysWebLogEvent, _indicesWebLogEvent);
                TableInfo _existingWebLogEvent = TableInfo.read(_db, "WebLogEvent");
                if (!_infoWebLogEvent.equals(_existingWebLogEvent)) {
                    return new RoomOpenHelper.ValidationResult(false, "WebLogEvent(kr.co.sysavan.ssweblog.db.entity.WebLogEvent).\n Expected:\n" + _infoWebLogEvent + "\n Found:\n" + _existingWebLogEvent);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "217838cb27a0abeb68556abca1943ace", "5c06d0e64e4b571b41291d76a9f395db");
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openHelper).build();
        SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because no FTS shadow tables or views depend on WebLogEvent, so only
        // that one table is tracked.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WebLogEvent");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, because the delete, checkpoint and VACUUM below all
        // block on disk.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `WebLogEvent`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint runs only after the transaction has ended, so the deleted pages are
            // written out of the WAL. VACUUM is skipped while an outer transaction is still open,
            // because SQLite cannot vacuum inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // The DAO reports an empty list because it needs no type converters.
        _typeConvertersMap.put(WebLogEventDao.class, WebLogEventDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        List<Migration> _autoMigrations = new ArrayList<>();
        // Version 2 keeps version 1's WebLogEvent table, so the automatic migration changes nothing.
        _autoMigrations.add(new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase _db) {
            }
        });
        return _autoMigrations;
    }

    @Override
    public WebLogEventDao webLogEventDao() {
        // Fast path without locking. The synchronized block re-checks the field, so only one
        // WebLogEventDao_Impl is built even when two threads both see null here.
        if (this._webLogEventDao != null) {
            return this._webLogEventDao;
        }
        synchronized (this) {
            if (this._webLogEventDao == null) {
                this._webLogEventDao = new WebLogEventDao_Impl(this);
            }
            return this._webLogEventDao;
        }
    }
}
