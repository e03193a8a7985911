/*
 * Opens the app's SQLite database through OrmLite using a fixed name, version and table config
 * resource, and hands schema upgrades to an injected UpgradeHelper. The injector calls the Context
 * constructor first and sets the helper field afterwards, so the helper is present only once
 * construction completes.
 */
package com.elvifen.library.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.elvifen.library.R;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

	private	static	final	int					DATABASE_VERSION	= 33;
	@SuppressWarnings("SpellCheckingInspection")
	private static final String DATABASE_NAME = "com.elvifen.library.db";
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);

	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

		// The count is kept after a successful construction, so any later construction throws; the
		// decrement only undoes this failed attempt's increment.
		if (_instanceCount.incrementAndGet() != 1) {
			//noinspection ResultOfMethodCallIgnored
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}

}
