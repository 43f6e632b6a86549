/*
 * Creates the local SQLite tables the screens share. Every table has an autoincrement _id and
 * keeps all other fields as text, numbers and timestamps included. Screens open it by name and
 * version and query the tables directly.
 */
package com.zh.isaw.le;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite schema: login and other settings (userpara), the bound analyzer (devbind), the
 * agent's people (userlist), stored readings (userdata) and readings waiting for upload
 * (blesenddata).
 */
public class BlueOpenHelper extends SQLiteOpenHelper {

	public BlueOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists userpara (_id integer primary key autoincrement,"
				+ " paraname text, paravalue text, remark text)");
		db.execSQL("create table if not exists devbind (_id integer primary key autoincrement,"
				+ " deviceid text, remark text)");
		db.execSQL("create table if not exists userlist (_id integer primary key autoincrement,"
				+ " proxyname text, testername text, phonenumber text, truename text, usersex text,"
				+ " address text, timestamp text, remark text)");
		// DeviceControlActivity fills timestamp as yyyyMMddHHmmss text and sendState as "1" or
		// "0". DataChart picks rows by comparing those stamps as text.
		db.execSQL("create table if not exists userdata (_id integer primary key autoincrement,"
				+ " deviceid text, datatypeid text, datavalue text, units text, timestamp text,"
				+ " timeType text, dataSource text, sendState text, sendcount text, remark text,"
				+ " protocoltype text)");
		db.execSQL("create table if not exists blesenddata (_id integer primary key autoincrement,"
				+ " deviceid text, datatypeid text, datavalue text, units text, timestamp text,"
				+ " timeType text, dataSource text, sendcount text, remark text, proxyname text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Re-runs the create statements. Each uses if not exists, so only missing tables are made,
		// and existing tables keep their columns and rows.
		onCreate(db);
	}
}
