/*
 * Declares the Room data-access operations on table_conversation: read every row, look up one row
 * by remoteid, and insert, delete or update a Conversation, with inserts and updates replacing a
 * conflicting row.
 */
package com.bratetix.onetwo.db.message;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface ConversationDao {

    @Query("SELECT * FROM table_conversation")
    List<Conversation> getAll();

    /**
     * With no ORDER BY, if several rows share a remoteid the query does not fix which one comes
     * back; no match yields null.
     */
    @Query("SELECT * FROM table_conversation WHERE remoteid = :remoteid LIMIT 1")
    Conversation findByRemoteId(String remoteid);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Conversation Conversation);

    @Delete
    int delete(Conversation Conversation);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(Conversation Conversation);
}
