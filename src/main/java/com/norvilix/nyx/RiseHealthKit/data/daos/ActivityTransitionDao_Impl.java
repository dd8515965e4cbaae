package com.norvilix.nyx.RiseHealthKit.data.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.norvilix.nyx.RiseHealthKit.data.entities.ActivityTransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room-backed access to the activity_transitions table. Every write runs in its own transaction,
 * and every read returns rows in ascending timestamp order.
 */
public final class ActivityTransitionDao_Impl implements ActivityTransitionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ActivityTransition> __insertionAdapterOfActivityTransition;

  private final EntityDeletionOrUpdateAdapter<ActivityTransition> __deletionAdapterOfActivityTransition;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLessThanOrEqualToDate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * All statements are prepared lazily through the adapters; the constructor only records the SQL
   * for each one.
   */
  public ActivityTransitionDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfActivityTransition = new EntityInsertionAdapter<ActivityTransition>(__db) {
      @Override
      protected String createQuery() {
        // On a constraint conflict the existing row is replaced rather than the insert failing, so
        // inserting a duplicate overwrites instead of throwing.
        return "INSERT OR REPLACE INTO `activity_transitions` (`timestamp`,`activity_type`,`transition_type`) VALUES (?,?,?)";
      }

      // Parameter indexes are 1-based and must follow the column order in the INSERT. A null type
      // is bound as SQL NULL.
      @Override
      protected void bind(final SupportSQLiteStatement statement, final ActivityTransition entity) {
        statement.bindLong(1, entity.getTimestamp());
        if (entity.getActivityType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getActivityType());
        }
        if (entity.getTransitionType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTransitionType());
        }
      }
    };
    this.__deletionAdapterOfActivityTransition = new EntityDeletionOrUpdateAdapter<ActivityTransition>(__db) {
      @Override
      protected String createQuery() {
        // The match uses "=", and in SQL a comparison with NULL is never true. An entity whose
        // activity or transition type is null therefore deletes no row.
        return "DELETE FROM `activity_transitions` WHERE `timestamp` = ? AND `activity_type` = ? AND `transition_type` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ActivityTransition entity) {
        statement.bindLong(1, entity.getTimestamp());
        if (entity.getActivityType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getActivityType());
        }
        if (entity.getTransitionType() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTransitionType());
        }
      }
    };
    // Shared statements are compiled once and reused, so each use must acquire them and later
    // release them.
    this.__preparedStmtOfDeleteLessThanOrEqualToDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM activity_transitions WHERE timestamp <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM activity_transitions";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<ActivityTransition> activityTransitions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction. If any row throws, endTransaction rolls
      // back the rows already written.
      __insertionAdapterOfActivityTransition.insert(activityTransitions);
      // Without this flag, endTransaction in the finally block rolls the work back instead of
      // committing it.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ActivityTransition activityTransition) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfActivityTransition.handle(activityTransition);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLessThanOrEqualToDate(final long expireDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLessThanOrEqualToDate.acquire();
    int _argIndex = 1;
    // The bound is inclusive: a row whose timestamp equals expireDate is also deleted. For
    // example, with expireDate 1000, timestamps 999 and 1000 go and 1001 stays.
    _stmt.bindLong(_argIndex, expireDate);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // The release sits in the outer finally so the shared statement is handed back even when the
      // delete or the commit throws. Otherwise later calls could not reuse it.
      __preparedStmtOfDeleteLessThanOrEqualToDate.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ActivityTransition> getAll() {
    final String _sql = "SELECT * FROM activity_transitions ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs as a blocking query on the calling thread. The cursor and the pooled query are both
    // freed in the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a missing column throws instead of reading a wrong
      // index. The three lookups happen once, before the row loop.
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_type");
      final int _cursorIndexOfTransitionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transition_type");
      // The list is sized from the row count up front. An empty table yields an empty list, never
      // null.
      final List<ActivityTransition> _result = new ArrayList<ActivityTransition>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ActivityTransition _item;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpActivityType;
        if (_cursor.isNull(_cursorIndexOfActivityType)) {
          _tmpActivityType = null;
        } else {
          _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
        }
        final String _tmpTransitionType;
        if (_cursor.isNull(_cursorIndexOfTransitionType)) {
          _tmpTransitionType = null;
        } else {
          _tmpTransitionType = _cursor.getString(_cursorIndexOfTransitionType);
        }
        _item = new ActivityTransition(_tmpTimestamp,_tmpActivityType,_tmpTransitionType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ActivityTransition> getInRange(final long startDate, final long endDate) {
    // Both ends are inclusive. If startDate is greater than endDate, no row matches and the result
    // is empty.
    final String _sql = "SELECT * FROM activity_transitions WHERE timestamp >= ? AND timestamp <= ? ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_type");
      final int _cursorIndexOfTransitionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transition_type");
      final List<ActivityTransition> _result = new ArrayList<ActivityTransition>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ActivityTransition _item;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpActivityType;
        if (_cursor.isNull(_cursorIndexOfActivityType)) {
          _tmpActivityType = null;
        } else {
          _tmpActivityType = _cursor.getString(_cursorIndexOfActivityType);
        }
        final String _tmpTransitionType;
        if (_cursor.isNull(_cursorIndexOfTransitionType)) {
          _tmpTransitionType = null;
        } else {
          _tmpTransitionType = _cursor.getString(_cursorIndexOfTransitionType);
        }
        _item = new ActivityTransition(_tmpTimestamp,_tmpActivityType,_tmpTransitionType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getRowCount() {
    final String _sql = "SELECT COUNT(*) FROM activity_transitions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so this branch normally reads the count. The 0 fallback
      // only applies if the cursor comes back empty.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The columns are a long and two strings, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
