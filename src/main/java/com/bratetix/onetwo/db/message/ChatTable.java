package com.bratetix.onetwo.db.message;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * Each chat row points at a table_conversation id through conversation_id. The foreign key is
 * declared with cascade, so deleting a conversation removes its chats, and the index on
 * conversation_id supports that lookup.
 */
@Entity(tableName = "table_chat", indices = {
        @Index(value = "conversation_id")}, foreignKeys = {@ForeignKey(entity = Conversation.class, parentColumns = {"id"}, childColumns = {"conversation_id"}, onDelete = ForeignKey.CASCADE)})
public class ChatTable implements Serializable {
    @ColumnInfo
    public long conversation_id;
    @ColumnInfo
    public String file;
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo
    public long interval;
    @ColumnInfo
    public boolean issend;
    @ColumnInfo
    public String latlng;
    @ColumnInfo
    public String remoteavatar;
    @ColumnInfo
    public String remoteid;
    @ColumnInfo
    public String remotename;
    @ColumnInfo
    public String text;
    @ColumnInfo
    public long time;
    @ColumnInfo
    public int type;
    // A new object counts as successful until set otherwise; reads overwrite it from the stored
    // column.
    @ColumnInfo
    public boolean success = true;
}
