/*
 * A content provider whose every query returns the shared static cursor, whatever the URI,
 * projection or selection; inserts, deletes, updates and type lookups change nothing and report
 * null or zero.
 */
package com.lorroren;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Test helper: a contacts provider that answers every query with one cursor. */
public class FakeContacts extends ContentProvider {
	/**
	 * Shared by every instance; a query made before a test sets it returns null.
	 */
	public static Cursor cursor;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
