/*
 * Stores and pages chat messages in table_chat through a RoomDatabase. The constructor builds an
 * insert adapter and an update adapter that write all thirteen ChatTable columns, booleans as 1 or
 * 0, in the order of their SQL column lists. insert and update each run one adapter call inside a
 * transaction. The three queries bind remoteid and any id or size, read rows through a pooled
 * statement and map each into a new ChatTable. Stored integers become booleans through a non-zero
 * test. The paging queries order by id, so ids act as the message sequence.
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

public class ChatDaoImpl implements ChatDao {
    /**
     * The database handle every statement and transaction in this class runs on.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfChatTable;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfChatTable;

    public ChatDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfChatTable = new EntityInsertionAdapter<ChatTable>(db) {
            @Override
            public String createQuery() {
                // nullif maps an id of 0 to NULL, so a new message gets a key chosen by SQLite,
                // matching ChatTable's autoGenerate id. A nonzero id is kept, and OR REPLACE
                // overwrites the row already holding it.
                return "INSERT OR REPLACE INTO `table_chat`(`id`,`conversation_id`,`remoteid`,`remotename`,`remoteavatar`,`time`,`type`,`text`,`file`,`latlng`,`issend`,`interval`,`success`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatTable value) {
                stmt.bindLong(1, value.id);
                // conversation_id is bound as a plain long, so 0 is written as 0, not NULL.
                stmt.bindLong(2, value.conversation_id);
                if (value.remoteid == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.remoteid);
                }
                if (value.remotename == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.remotename);
                }
                if (value.remoteavatar == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.remoteavatar);
                }
                // time and type are primitives and always bound; only the String fields can become
                // NULL.
                stmt.bindLong(6, value.time);
                stmt.bindLong(7, value.type);
                if (value.text == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.text);
                }
                if (value.file == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.file);
                }
                if (value.latlng == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.latlng);
                }
                // SQLite has no boolean column type, so issend and success are stored as 1 or 0
                // and read back with a != 0 test.
                stmt.bindLong(11, value.issend ? 1 : 0);
                stmt.bindLong(12, value.interval);
                stmt.bindLong(13, value.success ? 1 : 0);
            }
        };
        this.__updateAdapterOfChatTable = new EntityDeletionOrUpdateAdapter<ChatTable>(db) {
            @Override
            public String createQuery() {
                // SET and WHERE both use the object's id, so an update rewrites every column of
                // the row with that id and never moves it to another key. If no row has that id,
                // nothing changes.
                return "UPDATE OR REPLACE `table_chat` SET `id` = ?,`conversation_id` = ?,`remoteid` = ?,`remotename` = ?,`remoteavatar` = ?,`time` = ?,`type` = ?,`text` = ?,`file` = ?,`latlng` = ?,`issend` = ?,`interval` = ?,`success` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatTable value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.conversation_id);
                if (value.remoteid == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.remoteid);
                }
                if (value.remotename == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.remotename);
                }
                if (value.remoteavatar == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.remoteavatar);
                }
                stmt.bindLong(6, value.time);
                stmt.bindLong(7, value.type);
                if (value.text == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.text);
                }
                if (value.file == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.file);
                }
                if (value.latlng == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.latlng);
                }
                stmt.bindLong(11, value.issend ? 1 : 0);
                stmt.bindLong(12, value.interval);
                stmt.bindLong(13, value.success ? 1 : 0);
                // Parameter 14 is the WHERE id. The thirteen before it must stay in the same order
                // as the SET list.
                stmt.bindLong(14, value.id);
            }
        };
    }

    @Override
    public long insert(ChatTable chatTable) {
        // A failure inside insertAndReturnId skips setTransactionSuccessful, so endTransaction
        // rolls the insert back.
        this.__db.beginTransaction();
        try {
            // The result is the stored message's row id; a ChatTable passed with id 0 comes back
            // with the key SQLite assigned.
            long id = this.__insertionAdapterOfChatTable.insertAndReturnId(chatTable);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(ChatTable chatTable) {
        this.__db.beginTransaction();
        try {
            // The updated-row count returned by handle is not used, so an update that matched no
            // row goes unnoticed.
            this.__updateAdapterOfChatTable.handle(chatTable);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public ChatTable getByRemoteId(String remoteid) {
        ChatTable _result;
        // LIMIT 1 without ORDER BY returns a single message for the remote id, but which of
        // several matches comes back is left to SQLite.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_chat WHERE remoteid = ? LIMIT 1", 1);
        // A null remoteid is bound as NULL. Since NULL never equals anything in SQL, the query
        // then finds no row and the method returns null.
        if (remoteid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, remoteid);
        }
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversation_id");
            int _cursorIndexOfRemoteid = _cursor.getColumnIndexOrThrow("remoteid");
            int _cursorIndexOfRemotename = _cursor.getColumnIndexOrThrow("remotename");
            int _cursorIndexOfRemoteavatar = _cursor.getColumnIndexOrThrow("remoteavatar");
            int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
            int _cursorIndexOfLatlng = _cursor.getColumnIndexOrThrow("latlng");
            int _cursorIndexOfIssend = _cursor.getColumnIndexOrThrow("issend");
            int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
            int _cursorIndexOfSuccess = _cursor.getColumnIndexOrThrow("success");
            // moveToFirst is false for an empty result, giving the null return that callers must
            // handle.
            if (_cursor.moveToFirst()) {
                _result = new ChatTable();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.conversation_id = _cursor.getLong(_cursorIndexOfConversationId);
                _result.remoteid = _cursor.getString(_cursorIndexOfRemoteid);
                _result.remotename = _cursor.getString(_cursorIndexOfRemotename);
                _result.remoteavatar = _cursor.getString(_cursorIndexOfRemoteavatar);
                _result.time = _cursor.getLong(_cursorIndexOfTime);
                _result.type = _cursor.getInt(_cursorIndexOfType);
                _result.text = _cursor.getString(_cursorIndexOfText);
                _result.file = _cursor.getString(_cursorIndexOfFile);
                _result.latlng = _cursor.getString(_cursorIndexOfLatlng);
                // Any non-zero integer reads as true, matching the 1 written by bind.
                _result.issend = _cursor.getInt(_cursorIndexOfIssend) != 0;
                _result.interval = _cursor.getLong(_cursorIndexOfInterval);
                _result.success = _cursor.getInt(_cursorIndexOfSuccess) != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ChatTable> getMessagesBefore(String remoteid, long startid, int size) {
        // Fetches the page of messages just before startid, newest first. With ids 1 to 10 for
        // this remote id, startid 8 and size 3 return ids 7, 6 and 5. A size of 0 returns an empty
        // list, and because SQLite treats a negative LIMIT as no limit, size -1 returns every
        // earlier message.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_chat WHERE remoteid = ? AND id < ? ORDER BY id DESC LIMIT ?", 3);
        if (remoteid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, remoteid);
        }
        // Bind order must follow the placeholders: remoteid, then startid, then size. The 3 given
        // to acquire counts them.
        _statement.bindLong(2, startid);
        _statement.bindLong(3, size);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversation_id");
            int _cursorIndexOfRemoteid = _cursor.getColumnIndexOrThrow("remoteid");
            int _cursorIndexOfRemotename = _cursor.getColumnIndexOrThrow("remotename");
            int _cursorIndexOfRemoteavatar = _cursor.getColumnIndexOrThrow("remoteavatar");
            int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
            int _cursorIndexOfLatlng = _cursor.getColumnIndexOrThrow("latlng");
            int _cursorIndexOfIssend = _cursor.getColumnIndexOrThrow("issend");
            int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
            int _cursorIndexOfSuccess = _cursor.getColumnIndexOrThrow("success");
            // Capacity is the row count, at most size. An empty page yields an empty list rather
            // than null.
            List<ChatTable> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                ChatTable _item = new ChatTable();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.conversation_id = _cursor.getLong(_cursorIndexOfConversationId);
                _item.remoteid = _cursor.getString(_cursorIndexOfRemoteid);
                _item.remotename = _cursor.getString(_cursorIndexOfRemotename);
                _item.remoteavatar = _cursor.getString(_cursorIndexOfRemoteavatar);
                _item.time = _cursor.getLong(_cursorIndexOfTime);
                _item.type = _cursor.getInt(_cursorIndexOfType);
                _item.text = _cursor.getString(_cursorIndexOfText);
                _item.file = _cursor.getString(_cursorIndexOfFile);
                _item.latlng = _cursor.getString(_cursorIndexOfLatlng);
                _item.issend = _cursor.getInt(_cursorIndexOfIssend) != 0;
                _item.interval = _cursor.getLong(_cursorIndexOfInterval);
                _item.success = _cursor.getInt(_cursorIndexOfSuccess) != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ChatTable> getMessagesAfter(String remoteid, long startid) {
        // Fetches every message after startid in ascending id order, with no limit. With ids 1 to
        // 8 and startid 5, it returns 6, 7 and 8. When ids are positive, a startid of 0 returns
        // all messages for the remote id.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_chat WHERE remoteid = ? AND id > ? ORDER BY id", 2);
        if (remoteid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, remoteid);
        }
        // The 2 passed to acquire must match the two placeholders bound here.
        _statement.bindLong(2, startid);
        Cursor _cursor = this.__db.query(_statement);
        try {
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfConversationId = _cursor.getColumnIndexOrThrow("conversation_id");
            int _cursorIndexOfRemoteid = _cursor.getColumnIndexOrThrow("remoteid");
            int _cursorIndexOfRemotename = _cursor.getColumnIndexOrThrow("remotename");
            int _cursorIndexOfRemoteavatar = _cursor.getColumnIndexOrThrow("remoteavatar");
            int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("text");
            int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
            int _cursorIndexOfLatlng = _cursor.getColumnIndexOrThrow("latlng");
            int _cursorIndexOfIssend = _cursor.getColumnIndexOrThrow("issend");
            int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
            int _cursorIndexOfSuccess = _cursor.getColumnIndexOrThrow("success");
            List<ChatTable> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                ChatTable _item = new ChatTable();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.conversation_id = _cursor.getLong(_cursorIndexOfConversationId);
                _item.remoteid = _cursor.getString(_cursorIndexOfRemoteid);
                _item.remotename = _cursor.getString(_cursorIndexOfRemotename);
                _item.remoteavatar = _cursor.getString(_cursorIndexOfRemoteavatar);
                _item.time = _cursor.getLong(_cursorIndexOfTime);
                _item.type = _cursor.getInt(_cursorIndexOfType);
                _item.text = _cursor.getString(_cursorIndexOfText);
                _item.file = _cursor.getString(_cursorIndexOfFile);
                _item.latlng = _cursor.getString(_cursorIndexOfLatlng);
                _item.issend = _cursor.getInt(_cursorIndexOfIssend) != 0;
                _item.interval = _cursor.getLong(_cursorIndexOfInterval);
                _item.success = _cursor.getInt(_cursorIndexOfSuccess) != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing in finally releases the cursor and pooled statement even when a column
            // lookup throws.
            _cursor.close();
            _statement.release();
        }
    }
}
