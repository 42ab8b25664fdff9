/*
 * Declares chat message storage looked up by the remote party's id. It offers insert and update by
 * row key, a lookup of one row for a remoteid, and two pages by id. One page goes back before a
 * given id, newest first; the other goes forward after it, oldest first.
 */
package com.bratetix.onetwo.db.message;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ChatDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ChatTable chatTable);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(ChatTable chatTable);

    @Query("SELECT * FROM table_chat WHERE remoteid = :remoteid LIMIT 1")
    ChatTable getByRemoteId(String remoteid);

    @Query("SELECT * FROM table_chat WHERE remoteid = :remoteid AND id < :startid ORDER BY id DESC LIMIT :size")
    List<ChatTable> getMessagesBefore(String remoteid, long startid, int size);

    @Query("SELECT * FROM table_chat WHERE remoteid = :remoteid AND id > :startid ORDER BY id")
    List<ChatTable> getMessagesAfter(String remoteid, long startid);
}
