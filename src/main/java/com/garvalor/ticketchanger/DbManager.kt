/*
 * Wraps one writable SQLite database for the chat app. Constructing a DbManager opens the database
 * through the nested SQLiteOpenHelper. Insert, Querry, Update and deleteTable then all run against
 * that shared connection until Close is called. The helper reads the database name and version
 * from the outer instance. When the version rises, it drops the Chats table and recreates it from
 * chatsTable, which discards all of its rows.
 */
package com.garvalor.ticketchanger

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.widget.Toast

class DbManager(context: Context) {

    val dbName = "ChatApp"
    val dbVersion = 1

    val chatsTable = "CREATE TABLE IF NOT EXISTS Chats (ID INTEGER PRIMARY KEY,number TEXT,name TEXT,imageUrl TEXT," +
            "lastMessageTime TEXT,lastMessage TEXT,messageStatus TEXT,userType TEXT,notReadMsgIndexs TEXT," +
            "lastMessageCounter TEXT,lastMsgIndx TEXT);"

    val settingsTable = "CREATE TABLE IF NOT EXISTS Settings (ID INTEGER INTEGER DEFAULT 1,registered INTEGER DEFAULT 0,number TEXT," +
                         "name TEXT,imageUri TEXT,about TEXT);"

    /**
     * Set once in init and shared by every method below.
     */
    var sqlDB: SQLiteDatabase? = null
    /**
     * Property initializers declared above run before this block, so dbName and dbVersion are
     * already set when the helper's constructor reads them. writableDatabase creates or opens the
     * file and triggers onCreate or onUpgrade as needed.
     */
    init {
        var db = DatabaseHelperNotes(this,context)
        sqlDB = db.writableDatabase
    }

    companion object {

        fun dbManager(context: Context): DbManager {
            return DbManager(context)
        }
    }

    class DatabaseHelperNotes : SQLiteOpenHelper {
        private var dbManager:DbManager
        private var innercontext:Context
        constructor(dbManager: DbManager,context: Context):super(context,dbManager.dbName,null,dbManager.dbVersion) {
            this.dbManager = dbManager
            this.innercontext = context
        }

        override fun onCreate(db: SQLiteDatabase?) {
            Toast.makeText(this.innercontext,"Database created",Toast.LENGTH_LONG).show()
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            db!!.execSQL("Drop table IF EXISTS Chats")
            db.execSQL(dbManager.chatsTable)
        }

    }

    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    fun Insert(dbTable:String,values: ContentValues):Long{
        return sqlDB!!.insert(dbTable,"",values)
    }
    fun Querry(dbTable:String, projection: Array<String>, selection: String, selectionArgs: Array<String>, SortOrder: String):Cursor{
        val qb = SQLiteQueryBuilder()
        qb.tables = dbTable
        return qb.query(sqlDB,projection,selection,selectionArgs,null,null,SortOrder)
    }
    /**
     * Returns the number of rows that matched the selection and were changed.
     */
    fun Update(dbTable:String, values:ContentValues,selection:String,selectionArgs: Array<String>):Int{
        return sqlDB!!.update(dbTable,values,selection,selectionArgs)
    }

    fun Close(){
        sqlDB!!.close()
    }

    // Empties the table, resets its autoincrement counter and compacts the database
    fun deleteTable(dbTable: String){
        // The name is concatenated into both SQL statements, so doubling single quotes keeps it
        // one string literal: a'b becomes a''b.
        val escapedTable = dbTable.replace("'", "''")
        // Removing the table's SQLITE_SEQUENCE row makes AUTOINCREMENT ids start over. SQLite makes
        // that table only once some table uses AUTOINCREMENT.
        if (DatabaseUtils.queryNumEntries(sqlDB, "sqlite_master", "name = 'sqlite_sequence'") > 0)
            sqlDB!!.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '"+escapedTable+"'")
        sqlDB!!.execSQL("delete from '"+escapedTable+"'")
        // VACUUM rebuilds the database file so that the space freed by the delete is given back.
        sqlDB!!.execSQL("vacuum")
    }
}
