package com.zenranex.app.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenranex.app.data.db.Converters;
import com.zenranex.app.data.entity.SlotTime;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.zalravik.shared.DoseSlot;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class SlotTimeDao_Impl implements SlotTimeDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<SlotTime> insertionAdapterOfSlotTime;

  private final Converters converters = new Converters();

  public SlotTimeDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfSlotTime = new EntityInsertionAdapter<SlotTime>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `slot_times` (`slot`,`at`,`updatedAt`,`dirty`,`serverUpdatedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SlotTime entity) {
        final String _tmp = converters.slotToString(entity.getSlot());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
        final String _tmp_1 = converters.timeToString(entity.getAt());
        if (_tmp_1 == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp_1);
        }
        statement.bindLong(3, entity.getUpdatedAt());
        final int _tmp_2 = entity.getDirty() ? 1 : 0;
        statement.bindLong(4, _tmp_2);
        if (entity.getServerUpdatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getServerUpdatedAt());
        }
      }
    };
  }

  @Override
  public Object put(final List<SlotTime> times, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfSlotTime.insert(times);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<SlotTime>> observe() {
    final String _sql = "SELECT * FROM slot_times";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"slot_times"}, new Callable<List<SlotTime>>() {
      @Override
      @NonNull
      public List<SlotTime> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfAt = CursorUtil.getColumnIndexOrThrow(_cursor, "at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUpdatedAt");
          final List<SlotTime> _result = new ArrayList<SlotTime>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SlotTime _item;
            final DoseSlot _tmpSlot;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSlot)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSlot);
            }
            final DoseSlot _tmp_1 = converters.stringToSlot(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'ru.zalravik.shared.DoseSlot', but it was NULL.");
            } else {
              _tmpSlot = _tmp_1;
            }
            final LocalTime _tmpAt;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAt);
            }
            final LocalTime _tmp_3 = converters.stringToTime(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.time.LocalTime', but it was NULL.");
            } else {
              _tmpAt = _tmp_3;
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            _item = new SlotTime(_tmpSlot,_tmpAt,_tmpUpdatedAt,_tmpDirty,_tmpServerUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object all(final Continuation<? super List<SlotTime>> $completion) {
    final String _sql = "SELECT * FROM slot_times";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<SlotTime>>() {
      @Override
      @NonNull
      public List<SlotTime> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfAt = CursorUtil.getColumnIndexOrThrow(_cursor, "at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUpdatedAt");
          final List<SlotTime> _result = new ArrayList<SlotTime>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SlotTime _item;
            final DoseSlot _tmpSlot;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSlot)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSlot);
            }
            final DoseSlot _tmp_1 = converters.stringToSlot(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'ru.zalravik.shared.DoseSlot', but it was NULL.");
            } else {
              _tmpSlot = _tmp_1;
            }
            final LocalTime _tmpAt;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAt);
            }
            final LocalTime _tmp_3 = converters.stringToTime(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.time.LocalTime', but it was NULL.");
            } else {
              _tmpAt = _tmp_3;
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            _item = new SlotTime(_tmpSlot,_tmpAt,_tmpUpdatedAt,_tmpDirty,_tmpServerUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM slot_times";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object pendingUpload(final Continuation<? super List<SlotTime>> $completion) {
    final String _sql = "SELECT * FROM slot_times WHERE dirty = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<SlotTime>>() {
      @Override
      @NonNull
      public List<SlotTime> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfAt = CursorUtil.getColumnIndexOrThrow(_cursor, "at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUpdatedAt");
          final List<SlotTime> _result = new ArrayList<SlotTime>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SlotTime _item;
            final DoseSlot _tmpSlot;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfSlot)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfSlot);
            }
            final DoseSlot _tmp_1 = converters.stringToSlot(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'ru.zalravik.shared.DoseSlot', but it was NULL.");
            } else {
              _tmpSlot = _tmp_1;
            }
            final LocalTime _tmpAt;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfAt);
            }
            final LocalTime _tmp_3 = converters.stringToTime(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.time.LocalTime', but it was NULL.");
            } else {
              _tmpAt = _tmp_3;
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp_4 != 0;
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            _item = new SlotTime(_tmpSlot,_tmpAt,_tmpUpdatedAt,_tmpDirty,_tmpServerUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
