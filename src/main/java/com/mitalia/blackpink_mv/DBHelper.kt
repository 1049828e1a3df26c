package com.mitalia.blackpink_mv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The fragments' cursors read the columns by index: 1 videoid, 2 thumbnail, 3 videotitle,
 * 4 viewcount (the publish date), 5 favorite.
 */
class DBHelper(context: Context?, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table blackpink_mv (_id integer primary key autoincrement, videoid text, " +
                "thumbnail blob, videotitle blob, viewcount text, favorite integer default 0)")
    }

    // Every caller opens version 2, the table's only version, so there is nothing to upgrade.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
