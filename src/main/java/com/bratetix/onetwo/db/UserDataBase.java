/*
 * Declares a Room database holding chat rows and conversations. Room supplies the implementing
 * class, and callers reach both DAOs through one built instance.
 */
package com.bratetix.onetwo.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.bratetix.onetwo.db.message.ChatDao;
import com.bratetix.onetwo.db.message.ChatTable;
import com.bratetix.onetwo.db.message.ConversationDao;
import com.bratetix.onetwo.db.message.Conversation;

/**
 * Separate from AppDataBase: it lists only Conversation and ChatTable, with version = 1.
 */
@Database(entities = {Conversation.class, ChatTable.class}//多个表使用逗号分隔
        , version = 1, exportSchema = false)
public abstract class UserDataBase extends RoomDatabase {

    // This DAO works on ChatTable rows.
    public abstract ChatDao chatDao();

    // This DAO works on Conversation rows.
    public abstract ConversationDao conversationDao();
}
