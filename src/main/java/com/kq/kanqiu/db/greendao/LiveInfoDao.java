/*
 * Maps LiveInfo to the LIVE_INFO table for greenDAO. createTable defines 16 columns keyed by the
 * text column ROOM_NUM, bindValues writes an entity into an insert or update statement, and
 * readEntity fills an entity from a cursor row. Properties, the statement bindings (1-based) and
 * the cursor reads (0-based from offset) all follow the same column order. Adding or moving a
 * field therefore means changing createTable, Properties, bindValues and readEntity together. The
 * key always comes from the entity's room number, never from SQLite's row id.
 */
package com.kq.kanqiu.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.kq.kanqiu.model.LiveInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * 观看历史表 LIVE_INFO，主键 room_num
 */
public class LiveInfoDao extends AbstractDao<LiveInfo, String> {

    public static final String TABLENAME = "LIVE_INFO";

    /**
     * Each entry gives the ordinal, Java type, field name, primary-key flag and column name;
     * ordinal n is read at cursor column offset + n and bound at statement index n + 1.
     */
    public static class Properties {
        public final static Property Room_num = new Property(0, String.class, "room_num", true, "ROOM_NUM");
        public final static Property Img = new Property(1, String.class, "img", false, "IMG");
        public final static Property Head_pic = new Property(2, String.class, "head_pic", false, "HEAD_PIC");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        public final static Property Live_type = new Property(5, String.class, "live_type", false, "LIVE_TYPE");
        public final static Property Match = new Property(6, String.class, "match", false, "MATCH");
        public final static Property Count = new Property(7, String.class, "count", false, "COUNT");
        /**
         * follow and saveTime are primitives, so their columns are NOT NULL and always bound.
         */
        public final static Property Follow = new Property(8, int.class, "follow", false, "FOLLOW");
        public final static Property Status = new Property(9, String.class, "status", false, "STATUS");
        public final static Property Uuid = new Property(10, String.class, "uuid", false, "UUID");
        public final static Property Url = new Property(11, String.class, "url", false, "URL");
        public final static Property Flv_hd = new Property(12, String.class, "flv_hd", false, "FLV_HD");
        public final static Property Flv_sd = new Property(13, String.class, "flv_sd", false, "FLV_SD");
        public final static Property Ticket = new Property(14, String.class, "ticket", false, "TICKET");
        public final static Property SaveTime = new Property(15, long.class, "saveTime", false, "SAVE_TIME");
    }

    public LiveInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // false gives a plain CREATE TABLE, which fails if the table already exists; true adds IF
        // NOT EXISTS.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LIVE_INFO\" (" +
                "\"ROOM_NUM\" TEXT PRIMARY KEY NOT NULL ," +
                "\"IMG\" TEXT," +
                "\"HEAD_PIC\" TEXT," +
                "\"NICKNAME\" TEXT," +
                "\"TITLE\" TEXT," +
                "\"LIVE_TYPE\" TEXT," +
                "\"MATCH\" TEXT," +
                "\"COUNT\" TEXT," +
                "\"FOLLOW\" INTEGER NOT NULL ," +
                "\"STATUS\" TEXT," +
                "\"UUID\" TEXT," +
                "\"URL\" TEXT," +
                "\"FLV_HD\" TEXT," +
                "\"FLV_SD\" TEXT," +
                "\"TICKET\" TEXT," +
                "\"SAVE_TIME\" INTEGER NOT NULL );");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LiveInfo entity) {
        // Clears earlier values first, so a null string left unbound below is stored as NULL.
        stmt.clearBindings();
        // Index i + 1 here matches Property ordinal i; for example, saveTime with ordinal 15 binds
        // at index 16.
        bindString(stmt, 1, entity.room_num);
        bindString(stmt, 2, entity.img);
        bindString(stmt, 3, entity.head_pic);
        bindString(stmt, 4, entity.nickname);
        bindString(stmt, 5, entity.title);
        bindString(stmt, 6, entity.live_type);
        bindString(stmt, 7, entity.match);
        bindString(stmt, 8, entity.count);
        stmt.bindLong(9, entity.follow);
        bindString(stmt, 10, entity.status);
        bindString(stmt, 11, entity.uuid);
        bindString(stmt, 12, entity.url);
        bindString(stmt, 13, entity.flv_hd);
        bindString(stmt, 14, entity.flv_sd);
        bindString(stmt, 15, entity.ticket);
        stmt.bindLong(16, entity.saveTime);
    }

    /**
     * Skipping null values relies on clearBindings having already reset every slot to NULL.
     */
    private static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LiveInfo entity) {
        // Wraps the Android statement so both bindValues variants share one mapping.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the first of this table's columns, at offset itself.
        return cursor.isNull(offset) ? null : cursor.getString(offset);
    }

    @Override
    protected LiveInfo readEntity(Cursor cursor, int offset) {
        LiveInfo entity = new LiveInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, LiveInfo entity, int offset) {
        // offset is where this table's columns start in the row, which is 0 for a plain query; at
        // offset 0, saveTime is read from column 15.
        entity.room_num = string(cursor, offset);
        entity.img = string(cursor, offset + 1);
        entity.head_pic = string(cursor, offset + 2);
        entity.nickname = string(cursor, offset + 3);
        entity.title = string(cursor, offset + 4);
        entity.live_type = string(cursor, offset + 5);
        entity.match = string(cursor, offset + 6);
        entity.count = string(cursor, offset + 7);
        entity.follow = cursor.getInt(offset + 8);
        entity.status = string(cursor, offset + 9);
        entity.uuid = string(cursor, offset + 10);
        entity.url = string(cursor, offset + 11);
        entity.flv_hd = string(cursor, offset + 12);
        entity.flv_sd = string(cursor, offset + 13);
        entity.ticket = string(cursor, offset + 14);
        entity.saveTime = cursor.getLong(offset + 15);
    }

    /**
     * Checks isNull first so a NULL column always becomes a null field.
     */
    private static String string(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    protected final String updateKeyAfterInsert(LiveInfo entity, long rowId) {
        return entity.room_num;
    }

    @Override
    public String getKey(LiveInfo entity) {
        // A null entity gives a null key rather than an exception.
        return entity != null ? entity.room_num : null;
    }

    @Override
    public boolean hasKey(LiveInfo entity) {
        // An entity counts as keyed as soon as room_num is set.
        return entity.room_num != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true makes greenDAO call updateKeyAfterInsert after each insert.
        return true;
    }
}
