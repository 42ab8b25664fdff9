package com.bratetix.onetwo.db;

import android.arch.persistence.a.d;
import android.arch.persistence.a.e;
import android.arch.persistence.room.o;
import android.arch.persistence.room.v;
import android.arch.persistence.room.x;

import com.bratetix.onetwo.db.message.ChatDao;
import com.bratetix.onetwo.db.message.ChatDaoImpl;
import com.bratetix.onetwo.db.message.ConversationDao;
import com.bratetix.onetwo.db.message.ConversationDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class UserDataBase_Impl extends UserDataBase {
    private volatile ConversationDao chatDao;
    private volatile ChatDao conversationDao;

    /**
     * Builds the open helper from the schema below. The identity literal passed at the end is the
     * same string stored in room_master_table when the tables are created.
     */
    @Override
    protected e b(android.arch.persistence.room.e configuration) {
        x helper = new x(configuration, new x.a_2(1) {
            @Override
            public void b(d db) {
                // table_conversation is created first. The conversation_id column of table_chat
                // refers to its id.
                db.c("CREATE TABLE IF NOT EXISTS `table_conversation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `remoteid` TEXT, `remotename` TEXT, `remoteavatar` TEXT, `unreadcount` INTEGER NOT NULL, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `text` TEXT, `file` TEXT, `latlng` TEXT)");
                db.c("CREATE TABLE IF NOT EXISTS `table_chat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversation_id` INTEGER NOT NULL, `remoteid` TEXT, `remotename` TEXT, `remoteavatar` TEXT, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `text` TEXT, `file` TEXT, `latlng` TEXT, `issend` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `success` INTEGER NOT NULL, FOREIGN KEY(`conversation_id`) REFERENCES `table_conversation`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The index on conversation_id keeps lookups and cascading deletes by conversation
                // from scanning all of table_chat.
                db.c("CREATE  INDEX `index_table_chat_conversation_id` ON `table_chat` (`conversation_id`)");
                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id with INSERT OR REPLACE keeps a single row on rerun. The hash
                // literal matches the one passed to the helper constructor, so change both
                // together.
                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"222a6ca45d9280bc58d4e9f1b7600727\")");
            }

            @Override
            public void a(d db) {
                // Drops both tables with all their rows. No data is copied anywhere first.
                db.c("DROP TABLE IF EXISTS `table_conversation`");
                db.c("DROP TABLE IF EXISTS `table_chat`");
            }

            @Override
            protected void d(d db) {
                // A null list skips the loop. Otherwise each element is cast to v.b and called in
                // list order.
                if (UserDataBase_Impl.this.b_3 != null) {
                    int size = UserDataBase_Impl.this.b_3.size();
                    for (int i = 0; i < size; i++) {
                        ((v.b) UserDataBase_Impl.this.b_3.get(i)).a(db);
                    }
                }
            }

            @Override
            public void c(d db) {
                UserDataBase_Impl.this.a = db;
                db.c("PRAGMA foreign_keys = ON");
                UserDataBase_Impl.this.a(db);
                if (UserDataBase_Impl.this.b_3 != null) {
                    int size = UserDataBase_Impl.this.b_3.size();
                    for (int i = 0; i < size; i++) {
                        ((v.b) UserDataBase_Impl.this.b_3.get(i)).b(db);
                    }
                }
            }

            // Checks that the tables on disk match the expected schema.
            @Override
            protected void e(d db) {
                // This builds the expected shape of table_conversation to mirror its CREATE
                // statement. In each entry the boolean is true exactly for NOT NULL columns, and
                // the int is 1 only for the primary key. For example, id is INTEGER, true, 1 and
                // text is TEXT, false, 0.
                HashMap<String, android.arch.persistence.room.c.b.a_2> hashMap = new HashMap<>(10);
                hashMap.put("id", new android.arch.persistence.room.c.b.a_2("id", "INTEGER", true, 1));
                hashMap.put("remoteid", new android.arch.persistence.room.c.b.a_2("remoteid", "TEXT", false, 0));
                hashMap.put("remotename", new android.arch.persistence.room.c.b.a_2("remotename", "TEXT", false, 0));
                hashMap.put("remoteavatar", new android.arch.persistence.room.c.b.a_2("remoteavatar", "TEXT", false, 0));
                hashMap.put("unreadcount", new android.arch.persistence.room.c.b.a_2("unreadcount", "INTEGER", true, 0));
                hashMap.put("time", new android.arch.persistence.room.c.b.a_2("time", "INTEGER", true, 0));
                hashMap.put("type", new android.arch.persistence.room.c.b.a_2("type", "INTEGER", true, 0));
                hashMap.put("text", new android.arch.persistence.room.c.b.a_2("text", "TEXT", false, 0));
                hashMap.put("file", new android.arch.persistence.room.c.b.a_2("file", "TEXT", false, 0));
                hashMap.put("latlng", new android.arch.persistence.room.c.b.a_2("latlng", "TEXT", false, 0));
                // table_conversation declares no foreign keys and no indices, so both expected
                // sets are empty.
                HashSet<android.arch.persistence.room.c.b.b_2> hashSet = new HashSet<>(0);
                HashSet<android.arch.persistence.room.c.b.d> hashSet2 = new HashSet<>(0);
                android.arch.persistence.room.c.b conversationTable = new android.arch.persistence.room.c.b("table_conversation", hashMap, hashSet, hashSet2);
                android.arch.persistence.room.c.b existingConversationTable = android.arch.persistence.room.c.b.a(db, "table_conversation");
                // A mismatch throws IllegalStateException, and the message carries both the
                // expected and the found description.
                if (!conversationTable.equals(existingConversationTable)) {
                    throw new IllegalStateException("Migration didn't properly handle table_conversation(com.bratetix.onetwo.db.message.Conversation).\n Expected:\n" + conversationTable + "\n Found:\n" + existingConversationTable);
                }
                // The capacity of 13 equals the number of columns in table_chat.
                HashMap<String, android.arch.persistence.room.c.b.a_2> hashMap2 = new HashMap<>(13);
                hashMap2.put("id", new android.arch.persistence.room.c.b.a_2("id", "INTEGER", true, 1));
                hashMap2.put("conversation_id", new android.arch.persistence.room.c.b.a_2("conversation_id", "INTEGER", true, 0));
                hashMap2.put("remoteid", new android.arch.persistence.room.c.b.a_2("remoteid", "TEXT", false, 0));
                hashMap2.put("remotename", new android.arch.persistence.room.c.b.a_2("remotename", "TEXT", false, 0));
                hashMap2.put("remoteavatar", new android.arch.persistence.room.c.b.a_2("remoteavatar", "TEXT", false, 0));
                hashMap2.put("time", new android.arch.persistence.room.c.b.a_2("time", "INTEGER", true, 0));
                hashMap2.put("type", new android.arch.persistence.room.c.b.a_2("type", "INTEGER", true, 0));
                hashMap2.put("text", new android.arch.persistence.room.c.b.a_2("text", "TEXT", false, 0));
                hashMap2.put("file", new android.arch.persistence.room.c.b.a_2("file", "TEXT", false, 0));
                hashMap2.put("latlng", new android.arch.persistence.room.c.b.a_2("latlng", "TEXT", false, 0));
                hashMap2.put("issend", new android.arch.persistence.room.c.b.a_2("issend", "INTEGER", true, 0));
                hashMap2.put("interval", new android.arch.persistence.room.c.b.a_2("interval", "INTEGER", true, 0));
                hashMap2.put("success", new android.arch.persistence.room.c.b.a_2("success", "INTEGER", true, 0));
                HashSet<android.arch.persistence.room.c.b.b_2> hashSet3 = new HashSet<>(1);
                // This mirrors the FOREIGN KEY clause of table_chat. "CASCADE" and "NO ACTION"
                // line up with its ON DELETE and ON UPDATE actions.
                hashSet3.add(new android.arch.persistence.room.c.b.b_2("table_conversation", "CASCADE", "NO ACTION", Arrays.asList("conversation_id"), Arrays.asList("id")));
                HashSet<android.arch.persistence.room.c.b.d> hashSet4 = new HashSet<>(1);
                // The name and column match the CREATE INDEX statement, and false goes with that
                // index not being UNIQUE.
                hashSet4.add(new android.arch.persistence.room.c.b.d("index_table_chat_conversation_id", false, Arrays.asList("conversation_id")));
                android.arch.persistence.room.c.b chatTable = new android.arch.persistence.room.c.b("table_chat", hashMap2, hashSet3, hashSet4);
                android.arch.persistence.room.c.b existingChatTable = android.arch.persistence.room.c.b.a(db, "table_chat");
                if (!chatTable.equals(existingChatTable)) {
                    throw new IllegalStateException("Migration didn't properly handle table_chat(com.bratetix.onetwo.db.message.ChatTable).\n Expected:\n" + chatTable + "\n Found:\n" + existingChatTable);
                }
            }
        }, "222a6ca45d9280bc58d4e9f1b7600727");
        e.b openHelperConfig = e.b.a(configuration.b).a(configuration.c).a(helper).a();
        return configuration.a.a(openHelperConfig);
    }

    @Override
    protected o c() {
        // This names the same two tables the schema creates.
        return new o(this, "table_conversation", "table_chat");
    }

    /**
     * Double-checked creation. The unlocked read of the volatile field returns an existing
     * instance, and the locked recheck creates at most one ConversationDaoImpl per database
     * object. The field is named chatDao but holds the ConversationDao.
     */
    @Override
    public ConversationDao chatDao() {
        ConversationDao conversationDao;
        if (this.chatDao != null) {
            return this.chatDao;
        }
        synchronized (this) {
            if (this.chatDao == null) {
                this.chatDao = new ConversationDaoImpl(this);
            }
            conversationDao = this.chatDao;
        }
        return conversationDao;
    }

    /**
     * Same pattern as chatDao(). The field named conversationDao holds the single ChatDaoImpl.
     */
    @Override
    public ChatDao conversationDao() {
        ChatDao chatDao;
        if (this.conversationDao != null) {
            return this.conversationDao;
        }
        synchronized (this) {
            if (this.conversationDao == null) {
                this.conversationDao = new ChatDaoImpl(this);
            }
            chatDao = this.conversationDao;
        }
        return chatDao;
    }
}
