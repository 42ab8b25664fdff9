/*
 * Builds the Room database behind the conversation and chat tables and hands out one DAO for each.
 * createOpenHelper wraps a RoomOpenHelper delegate whose callbacks create, drop, open and validate
 * the schema. The open helper factory from the configuration then builds the actual SQLite helper.
 * On every open, the delegate stores the database in mDatabase, turns on foreign keys and starts
 * invalidation tracking for the two tables named in createInvalidationTracker. clearAllTables
 * empties both tables, and chatDao and conversationDao each create their DAO lazily under the
 * instance lock.
 */
package com.bratetix.onetwo.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;
import android.os.Build;

import com.bratetix.onetwo.db.message.ChatDao;
import com.bratetix.onetwo.db.message.ChatDaoImpl;
import com.bratetix.onetwo.db.message.ConversationDao;
import com.bratetix.onetwo.db.message.ConversationDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class UserDataBase_Impl extends UserDataBase {
    /**
     * Null until chatDao() first runs. It is volatile so that the unlocked read in chatDao() sees
     * an instance that another thread published under the lock.
     */
    private volatile ChatDao chatDao;
    /**
     * Null until conversationDao() first runs. It is volatile for the same unlocked read as
     * chatDao.
     */
    private volatile ConversationDao conversationDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 is the schema version. The hash string passed after the delegate is the same
        // literal that createAllTables writes into room_master_table, and Room compares the stored
        // value with the expected one on open, so both must change together when the schema
        // changes.
        RoomOpenHelper helper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // AUTOINCREMENT on id means SQLite never reuses the id of a deleted conversation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `table_conversation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `remoteid` TEXT, `remotename` TEXT, `remoteavatar` TEXT, `unreadcount` INTEGER NOT NULL, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `text` TEXT, `file` TEXT, `latlng` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `table_chat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversation_id` INTEGER NOT NULL, `remoteid` TEXT, `remotename` TEXT, `remoteavatar` TEXT, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `text` TEXT, `file` TEXT, `latlng` TEXT, `issend` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `success` INTEGER NOT NULL, FOREIGN KEY(`conversation_id`) REFERENCES `table_conversation`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Indexes the foreign key column, so lookups and cascades by conversation_id avoid
                // a full table scan. validateMigration expects exactly this non-unique index.
                db.execSQL("CREATE  INDEX `index_table_chat_conversation_id` ON `table_chat` (`conversation_id`)");
                // Room's bookkeeping table. The fixed row id combined with INSERT OR REPLACE keeps
                // exactly one row holding the identity hash.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"222a6ca45d9280bc58d4e9f1b7600727\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the two entity tables and leaves room_master_table in place.
                db.execSQL("DROP TABLE IF EXISTS `table_conversation`");
                db.execSQL("DROP TABLE IF EXISTS `table_chat`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // A null list skips the loop. Otherwise each element is cast to
                // RoomDatabase.Callback and called in list order.
                if (UserDataBase_Impl.this.mCallbacks != null) {
                    int size = UserDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) UserDataBase_Impl.this.mCallbacks.get(i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stored first, so the tracker setup and the callbacks below can already reach the
                // open database.
                UserDataBase_Impl.this.mDatabase = db;
                db.execSQL("PRAGMA foreign_keys = ON");
                // Starts change tracking for the tables passed to createInvalidationTracker.
                UserDataBase_Impl.this.internalInitInvalidationTracker(db);
                if (UserDataBase_Impl.this.mCallbacks != null) {
                    int size = UserDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) UserDataBase_Impl.this.mCallbacks.get(i)).onOpen(db);
                    }
                }
            }

            // Checks that the tables on disk match the expected schema.
            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // Builds the expected shape of table_conversation. In each Column, the boolean is
                // the NOT NULL flag and the number is the column's position in the primary key: 1
                // for id and 0 for every other column. For example, unreadcount is INTEGER NOT
                // NULL, so it gets true and 0.
                HashMap<String, TableInfo.Column> conversationColumns = new HashMap<>(10);
                conversationColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                conversationColumns.put("remoteid", new TableInfo.Column("remoteid", "TEXT", false, 0));
                conversationColumns.put("remotename", new TableInfo.Column("remotename", "TEXT", false, 0));
                conversationColumns.put("remoteavatar", new TableInfo.Column("remoteavatar", "TEXT", false, 0));
                conversationColumns.put("unreadcount", new TableInfo.Column("unreadcount", "INTEGER", true, 0));
                conversationColumns.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
                conversationColumns.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                conversationColumns.put("text", new TableInfo.Column("text", "TEXT", false, 0));
                conversationColumns.put("file", new TableInfo.Column("file", "TEXT", false, 0));
                conversationColumns.put("latlng", new TableInfo.Column("latlng", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> conversationForeignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> conversationIndices = new HashSet<>(0);
                TableInfo conversationTable = new TableInfo("table_conversation", conversationColumns, conversationForeignKeys, conversationIndices);
                // Reads the live schema from the database. Any difference from the expected one in
                // columns, types, nullability or keys throws, and the message shows both
                // descriptions.
                TableInfo existingConversationTable = TableInfo.read(db, "table_conversation");
                if (!conversationTable.equals(existingConversationTable)) {
                    throw new IllegalStateException("Migration didn't properly handle table_conversation(com.bratetix.onetwo.db.message.Conversation).\n Expected:\n" + conversationTable + "\n Found:\n" + existingConversationTable);
                }
                // The same check for table_chat, with all 13 columns of its CREATE statement.
                HashMap<String, TableInfo.Column> chatColumns = new HashMap<>(13);
                chatColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                chatColumns.put("conversation_id", new TableInfo.Column("conversation_id", "INTEGER", true, 0));
                chatColumns.put("remoteid", new TableInfo.Column("remoteid", "TEXT", false, 0));
                chatColumns.put("remotename", new TableInfo.Column("remotename", "TEXT", false, 0));
                chatColumns.put("remoteavatar", new TableInfo.Column("remoteavatar", "TEXT", false, 0));
                chatColumns.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
                chatColumns.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                chatColumns.put("text", new TableInfo.Column("text", "TEXT", false, 0));
                chatColumns.put("file", new TableInfo.Column("file", "TEXT", false, 0));
                chatColumns.put("latlng", new TableInfo.Column("latlng", "TEXT", false, 0));
                chatColumns.put("issend", new TableInfo.Column("issend", "INTEGER", true, 0));
                chatColumns.put("interval", new TableInfo.Column("interval", "INTEGER", true, 0));
                chatColumns.put("success", new TableInfo.Column("success", "INTEGER", true, 0));
                HashSet<TableInfo.ForeignKey> chatForeignKeys = new HashSet<>(1);
                // The arguments are the parent table, the delete action, the update action, the
                // child columns and the parent columns. They mirror the FOREIGN KEY clause in
                // createAllTables.
                chatForeignKeys.add(new TableInfo.ForeignKey("table_conversation", "CASCADE", "NO ACTION", Arrays.asList("conversation_id"), Arrays.asList("id")));
                HashSet<TableInfo.Index> chatIndices = new HashSet<>(1);
                // false marks a non-unique index, matching the plain CREATE INDEX above.
                chatIndices.add(new TableInfo.Index("index_table_chat_conversation_id", false, Arrays.asList("conversation_id")));
                TableInfo chatTable = new TableInfo("table_chat", chatColumns, chatForeignKeys, chatIndices);
                TableInfo existingChatTable = TableInfo.read(db, "table_chat");
                if (!chatTable.equals(existingChatTable)) {
                    throw new IllegalStateException("Migration didn't properly handle table_chat(com.bratetix.onetwo.db.message.ChatTable).\n Expected:\n" + chatTable + "\n Found:\n" + existingChatTable);
                }
            }
        }, "222a6ca45d9280bc58d4e9f1b7600727");
        // The RoomOpenHelper serves as the SQLite callback, so create, upgrade and open events
        // pass through the delegate above. The file name comes from the configuration.
        SupportSQLiteOpenHelper.Configuration openHelperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(helper).build();
        return configuration.sqliteOpenHelperFactory.create(openHelperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "table_conversation", "table_chat");
    }

    /**
     * Empties both tables in one transaction, chats before their conversations, with the foreign
     * key checks deferred to commit (or off below API 21).
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the deletes, the checkpoint and VACUUM
        // all block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        boolean supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!supportsDeferForeignKeys) {
                // Set before the transaction starts, because SQLite ignores a foreign_keys change
                // while a transaction is open.
                db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (supportsDeferForeignKeys) {
                // Set inside the transaction, because SQLite switches defer_foreign_keys off again
                // at each commit or rollback.
                db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Chats go first, so no chat row is left pointing at a conversation that has already
            // been deleted.
            db.execSQL("DELETE FROM `table_chat`");
            db.execSQL("DELETE FROM `table_conversation`");
            super.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure alike: it ends the transaction and, on old devices,
            // turns foreign keys back on.
            super.endTransaction();
            if (!supportsDeferForeignKeys) {
                db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked creation. The unlocked read of the volatile field returns an existing
     * instance, and the locked recheck creates at most one ChatDaoImpl per database object.
     */
    @Override
    public ChatDao chatDao() {
        ChatDao chatDao;
        if (this.chatDao != null) {
            return this.chatDao;
        }
        synchronized (this) {
            if (this.chatDao == null) {
                this.chatDao = new ChatDaoImpl(this);
            }
            chatDao = this.chatDao;
        }
        return chatDao;
    }

    /**
     * Same pattern as chatDao(), holding the single ConversationDaoImpl.
     */
    @Override
    public ConversationDao conversationDao() {
        ConversationDao conversationDao;
        if (this.conversationDao != null) {
            return this.conversationDao;
        }
        synchronized (this) {
            if (this.conversationDao == null) {
                this.conversationDao = new ConversationDaoImpl(this);
            }
            conversationDao = this.conversationDao;
        }
        return conversationDao;
    }
}
