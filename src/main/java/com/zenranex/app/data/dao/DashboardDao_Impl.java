package com.zenranex.app.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenranex.app.data.entity.PetDashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.processing.Generated;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import ru.zalravik.shared.MetricType;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class DashboardDao_Impl implements DashboardDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<PetDashboard> insertionAdapterOfPetDashboard;

  private final SharedSQLiteStatement preparedStmtOfClear;

  public DashboardDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfPetDashboard = new EntityInsertionAdapter<PetDashboard>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `dashboards` (`petId`,`metrics`,`updatedAt`,`dirty`,`serverUpdatedAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PetDashboard entity) {
        statement.bindLong(1, entity.getPetId());
        statement.bindString(2, entity.getMetrics());
        statement.bindLong(3, entity.getUpdatedAt());
        final int _tmp = entity.getDirty() ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.getServerUpdatedAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getServerUpdatedAt());
        }
      }
    };
    this.preparedStmtOfClear = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM dashboards WHERE petId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object put(final PetDashboard dashboard, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfPetDashboard.insert(dashboard);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final long petId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfClear.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, petId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<PetDashboard> observe(final long petId) {
    final String _sql = "SELECT * FROM dashboards WHERE petId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, petId);
    return CoroutinesRoom.createFlow(db, false, new String[] {"dashboards"}, new Callable<PetDashboard>() {
      @Override
      @Nullable
      public PetDashboard call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPetId = CursorUtil.getColumnIndexOrThrow(_cursor, "petId");
          final int _cursorIndexOfMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUpdatedAt");
          final PetDashboard _result;
          if (_cursor.moveToFirst()) {
            final long _tmpPetId;
            _tmpPetId = _cursor.getLong(_cursorIndexOfPetId);
            final String _tmpMetrics;
            _tmpMetrics = _cursor.getString(_cursorIndexOfMetrics);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp != 0;
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            _result = new PetDashboard(_tmpPetId,_tmpMetrics,_tmpUpdatedAt,_tmpDirty,_tmpServerUpdatedAt);
          } else {
            _result = null;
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
  public Object get(final long petId, final Continuation<? super PetDashboard> $completion) {
    final String _sql = "SELECT * FROM dashboards WHERE petId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, petId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<PetDashboard>() {
      @Override
      @Nullable
      public PetDashboard call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPetId = CursorUtil.getColumnIndexOrThrow(_cursor, "petId");
          final int _cursorIndexOfMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUpdatedAt");
          final PetDashboard _result;
          if (_cursor.moveToFirst()) {
            final long _tmpPetId;
            _tmpPetId = _cursor.getLong(_cursorIndexOfPetId);
            final String _tmpMetrics;
            _tmpMetrics = _cursor.getString(_cursorIndexOfMetrics);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp != 0;
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            _result = new PetDashboard(_tmpPetId,_tmpMetrics,_tmpUpdatedAt,_tmpDirty,_tmpServerUpdatedAt);
          } else {
            _result = null;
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
  public Object pendingUpload(final Continuation<? super List<PetDashboard>> $completion) {
    final String _sql = "SELECT * FROM dashboards WHERE dirty = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<PetDashboard>>() {
      @Override
      @NonNull
      public List<PetDashboard> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPetId = CursorUtil.getColumnIndexOrThrow(_cursor, "petId");
          final int _cursorIndexOfMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
          final int _cursorIndexOfServerUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUpdatedAt");
          final List<PetDashboard> _result = new ArrayList<PetDashboard>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PetDashboard _item;
            final long _tmpPetId;
            _tmpPetId = _cursor.getLong(_cursorIndexOfPetId);
            final String _tmpMetrics;
            _tmpMetrics = _cursor.getString(_cursorIndexOfMetrics);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final boolean _tmpDirty;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDirty);
            _tmpDirty = _tmp != 0;
            final String _tmpServerUpdatedAt;
            if (_cursor.isNull(_cursorIndexOfServerUpdatedAt)) {
              _tmpServerUpdatedAt = null;
            } else {
              _tmpServerUpdatedAt = _cursor.getString(_cursorIndexOfServerUpdatedAt);
            }
            _item = new PetDashboard(_tmpPetId,_tmpMetrics,_tmpUpdatedAt,_tmpDirty,_tmpServerUpdatedAt);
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

  // Default interface methods live in the Kotlin-generated DefaultImpls.
  @Override
  public Object replaceAll(final long petId, final List<? extends MetricType> metrics,
      final Continuation<? super Unit> $completion) {
    return DashboardDao.DefaultImpls.replaceAll(this, petId, metrics, $completion);
  }

  @Override
  public Flow<List<MetricType>> observeForPet(final long petId) {
    return DashboardDao.DefaultImpls.observeForPet(this, petId);
  }

  @Override
  public Object forPet(final long petId,
      final Continuation<? super List<? extends MetricType>> $completion) {
    return DashboardDao.DefaultImpls.forPet(this, petId, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
