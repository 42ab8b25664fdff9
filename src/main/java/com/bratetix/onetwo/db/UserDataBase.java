package com.bratetix.onetwo.db;

import android.arch.persistence.room.d;
import android.arch.persistence.room.v;

import com.bratetix.onetwo.db.message.ChatDao;
import com.bratetix.onetwo.db.message.ChatTable;
import com.bratetix.onetwo.db.message.ConversationDao;
import com.bratetix.onetwo.db.message.Conversation;

/**
 * Separate from AppDataBase: it lists only Conversation and ChatTable, with b = 1.
 */
@d(a = {Conversation.class, ChatTable.class}//多个表使用逗号分隔
        , b = 1, c = false)
public abstract class UserDataBase extends v {

    public abstract ConversationDao chatDao();

    public abstract ChatDao conversationDao();
}
