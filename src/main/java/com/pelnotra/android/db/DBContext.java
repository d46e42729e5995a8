/*
 * Declares the database type that hands out the DBInterface used for saved audio records.
 */
package com.pelnotra.android.db;

import androidx.room.RoomDatabase;

public abstract class DBContext extends RoomDatabase {
    public abstract DBInterface dbActions();
}
