/*
 * Implements ConversationDao by hand against a RoomDatabase, mapping Conversation fields to
 * table_conversation columns in both directions. Three adapters, built in the constructor, hold
 * the insert, delete and update statements. Each write method wraps one adapter call in a
 * transaction. The two read methods acquire a pooled query, walk a Cursor and copy columns by name
 * into new Conversation objects. The column list appears in five places (insert SQL and bind,
 * update SQL and bind, and both readers), and they must stay in step.
 */
package com.bratetix.onetwo.db.message;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ConversationDaoImpl implements ConversationDao {
    /**
     * Shared handle that every method uses, both for transactions and for running queries.
     */
    private final RoomDatabase database;
    /**
     * Each adapter pairs one SQL text from createQuery with a bind method; the bind positions must
     * follow that SQL's placeholder order exactly.
     */
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter deletionAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public ConversationDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Conversation>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a new Conversation left at id 0 does not
                // write 0 as its key; OR REPLACE deletes any row that clashes on a unique
                // constraint before inserting.
                return "INSERT OR REPLACE INTO `table_conversation`(`id`,`remoteid`,`remotename`,`remoteavatar`,`unreadcount`,`time`,`type`,`text`,`file`,`latlng`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Conversation value) {
                statement.bindLong(1, value.id);
                // String fields that are null get an explicit bindNull, because bindString is only
                // ever handed a non-null value; the numeric fields use bindLong and have no null
                // branch.
                if (value.remoteid == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.remoteid);
                }
                if (value.remotename == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.remotename);
                }
                if (value.remoteavatar == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.remoteavatar);
                }
                statement.bindLong(5, value.unreadcount);
                statement.bindLong(6, value.time);
                statement.bindLong(7, value.type);
                if (value.text == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.text);
                }
                if (value.file == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.file);
                }
                if (value.latlng == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.latlng);
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {
            @Override
            public String createQuery() {
                // Only the id is matched, so the other fields of the passed Conversation are
                // ignored; an id with no row deletes nothing.
                return "DELETE FROM `table_conversation` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Conversation value) {
                statement.bindLong(1, value.id);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {
            @Override
            public String createQuery() {
                // Every column, id included, is rewritten. The SET id and the WHERE id both come
                // from value.id, so the update targets that row and leaves its key unchanged. If
                // the new values break a unique constraint, OR REPLACE removes the conflicting
                // rows instead of failing.
                return "UPDATE OR REPLACE `table_conversation` SET `id` = ?,`remoteid` = ?,`remotename` = ?,`remoteavatar` = ?,`unreadcount` = ?,`time` = ?,`type` = ?,`text` = ?,`file` = ?,`latlng` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Conversation value) {
                statement.bindLong(1, value.id);
                if (value.remoteid == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.remoteid);
                }
                if (value.remotename == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.remotename);
                }
                if (value.remoteavatar == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.remoteavatar);
                }
                statement.bindLong(5, value.unreadcount);
                statement.bindLong(6, value.time);
                statement.bindLong(7, value.type);
                if (value.text == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.text);
                }
                if (value.file == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.file);
                }
                if (value.latlng == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.latlng);
                }
                // Position 11 fills the WHERE placeholder. If it were left unbound, SQLite would
                // treat it as NULL, and id = NULL matches no row.
                statement.bindLong(11, value.id);
            }
        };
    }

    @Override
    public long insert(Conversation Conversation) {
        // Begin, mark successful, then end in finally. If the adapter throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        this.database.beginTransaction();
        try {
            // Returns the rowid of the row written, for example the newly assigned id when the
            // Conversation came in with id 0.
            long id = this.insertionAdapter.insertAndReturnId(Conversation);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(Conversation Conversation) {
        this.database.beginTransaction();
        try {
            // handle returns how many rows the DELETE changed, and 0 when no row had that id.
            int result = 0 + this.deletionAdapter.handle(Conversation);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(Conversation Conversation) {
        this.database.beginTransaction();
        try {
            // The changed-row count from handle is dropped, so a caller cannot tell whether a row
            // with that id existed.
            this.updateAdapter.handle(Conversation);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }


    @Override
    public Conversation findByRemoteId(String remoteid) {
        Conversation _result;
        // Acquires a pooled query with one bind slot. It must be released after use, which the
        // finally block does.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_conversation WHERE remoteid = ? LIMIT 1", 1);
        // A null remoteid binds NULL. Since remoteid = NULL is never true in SQL, a null argument
        // always yields a null result.
        if (remoteid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, remoteid);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            // Column positions are resolved by name once, before reading. getColumnIndexOrThrow
            // throws if the table lacks a column, for example after the schema and this mapping
            // drift apart.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfRemoteid = _cursor.getColumnIndexOrThrow("remoteid");
            int _cursorIndexOfRemotename = _cursor.getColumnIndexOrThrow("remotename");
            int _cursorIndexOfRemoteavatar = _cursor.getColumnIndexOrThrow("remoteavatar");
            int _cursorIndexOfUnreadcount = _cursor.getColumnIndexOrThrow("unreadcount");
            int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
            int _cursorIndexOfLatlng = _cursor.getColumnIndexOrThrow("latlng");
            // moveToFirst returns false on an empty result, which is how "not found" becomes null.
            if (_cursor.moveToFirst()) {
                // Copies each column into the matching field. A field added to Conversation needs
                // an entry here, in getAll, and in both write statements.
                Conversation conversation = new Conversation();
                conversation.id = _cursor.getLong(_cursorIndexOfId);
                conversation.remoteid = _cursor.getString(_cursorIndexOfRemoteid);
                conversation.remotename = _cursor.getString(_cursorIndexOfRemotename);
                conversation.remoteavatar = _cursor.getString(_cursorIndexOfRemoteavatar);
                conversation.unreadcount = _cursor.getInt(_cursorIndexOfUnreadcount);
                conversation.time = _cursor.getLong(_cursorIndexOfTime);
                conversation.type = _cursor.getInt(_cursorIndexOfType);
                conversation.text = _cursor.getString(_cursorIndexOfText);
                conversation.file = _cursor.getString(_cursorIndexOfFile);
                conversation.latlng = _cursor.getString(_cursorIndexOfLatlng);
                _result = conversation;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the statement returned to the pool even if mapping throws;
            // neither may be used after this point.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Conversation> getAll() {
        List<Conversation> _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_conversation", 0);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfRemoteid = _cursor.getColumnIndexOrThrow("remoteid");
            int _cursorIndexOfRemotename = _cursor.getColumnIndexOrThrow("remotename");
            int _cursorIndexOfRemoteavatar = _cursor.getColumnIndexOrThrow("remoteavatar");
            int _cursorIndexOfUnreadcount = _cursor.getColumnIndexOrThrow("unreadcount");
            int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
            int _cursorIndexOfLatlng = _cursor.getColumnIndexOrThrow("latlng");
            // The list is sized from the cursor's row count. An empty table gives an empty list,
            // never null.
            _result = new ArrayList<>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row once and
            // stops after the last.
            while (_cursor.moveToNext()) {
                Conversation _item = new Conversation();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.remoteid = _cursor.getString(_cursorIndexOfRemoteid);
                _item.remotename = _cursor.getString(_cursorIndexOfRemotename);
                _item.remoteavatar = _cursor.getString(_cursorIndexOfRemoteavatar);
                _item.unreadcount = _cursor.getInt(_cursorIndexOfUnreadcount);
                _item.time = _cursor.getLong(_cursorIndexOfTime);
                _item.type = _cursor.getInt(_cursorIndexOfType);
                _item.text = _cursor.getString(_cursorIndexOfText);
                _item.file = _cursor.getString(_cursorIndexOfFile);
                _item.latlng = _cursor.getString(_cursorIndexOfLatlng);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
