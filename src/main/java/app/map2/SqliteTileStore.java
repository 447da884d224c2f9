/*
 * Opens a read-only SQLite file of tiles as a tile layer and reads each tile's image blob by x, y
 * and a flipped zoom. openStore builds the layer and returns it only if the database opened,
 * recording the outcome in params.dirty. Reads hold readLock, while close() frees the database
 * under writeLock, on a new thread if the lock is busy.
 */
package app.map2;

import android.database.Cursor;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import app.log.DebugLog;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

public class SqliteTileStore {
	public static class SqliteTileLayer extends BitmapTileProvider implements TileLayer {
		protected volatile SQLiteDatabase database = null;
		/**
		 * Built from the path plus the file signature in the constructor, so a changed file gives
		 * a different name.
		 */
		protected volatile String cacheKey = "";
		protected volatile boolean opened = false;
		
		
		/**
		 * On failure the error is logged and the layer stays unopened with a null database.
		 */
		protected SqliteTileLayer(MapCache.MapParams params) {			
			super(params.routing);
						
			try {
				final String path = params.path;
				database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				
				if (database != null) {
					opened = true;					
					cacheKey += path;					
					cacheKey += FileUtils.getSignature(new File(path));					
				}
			} catch (Exception e) {
				DebugLog.logThrowable(e);
			}
		}		
		
		
		/**
		 * Stored zoom is 17 - tz, so tz 15 looks up z 2. Returns a cursor on its first row, or
		 * null after closing an empty result or on error; the caller closes it.
		 */
		private Cursor queryTileCursor(int txCoord, int tyCoord, int tz) {
			String mTableName = "tiles";			
			
			String[] columns = new String[] { "image" };
			String whereClause = "x=" + txCoord + " and y=" + tyCoord + " and z=" + (17 - tz);
			
			String[] whereArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;
			
			Cursor cursor = null;
			
			try {
				if (database != null) {
					cursor = database.query(mTableName, columns, whereClause, whereArgs, groupBy, having, orderBy);
					
					if ((cursor != null) && cursor.moveToFirst()) {
					}
					else {
						if (cursor != null) {
							cursor.close();
						}
						cursor = null;
					}
				}
			} catch (Exception e) {
				cursor = null;
			}
			
			return cursor;
		}
		
		
		@Override
		protected byte[]	renderTileBytes(int x, int y, byte z) {									
			byte[] bytes = null;
			
			readLock.lock();
			try {										
				//Cancel my job if this layer is closed
				if (isEnabled()) {
					// Returns null without querying while isEnabled() is true.
					return bytes;
				}
				
				if (database != null) {
					final Cursor cursor = queryTileCursor(x, y, z);					
					
					//Cancel my job if this layer is closed
					if ((cursor != null) && !isEnabled()) {
						bytes = MyUtils.getBlob(cursor, 0);
					}

					if (cursor != null) {
						cursor.close();
					}
				}
			}
			catch (Exception e) {
			}
			finally {
				readLock.unlock();
			}

			return bytes;
		}

		
		@Override
		public boolean hasSubTiles() {
			return false;
		}


		public boolean isOpen() {			
			return opened;
		}
		
		
		protected void closeDatabase() {
			// The field is cleared before closing, so readers that check database for null stop
			// using it.
			SQLiteClosable tempDb = database;				
			database = null;
						
			if (tempDb != null) {
				tempDb.close();
			}
			
			opened = false;
		}
		
		
		@Override
		public void close() {									
			super.close();							

			// close() never waits: if writeLock is held, a new thread takes it when it is free and
			// closes the database then.
			if (writeLock.tryLock()) {
				try {
					closeDatabase();
				}
				catch(Exception e) {
					DebugLog.logThrowable(e);
				}
				finally {
					writeLock.unlock();
				}					
			}
			else {
				new Thread(new Runnable() {					
					@Override
					public void run() {
						writeLock.lock();
						try {
							closeDatabase();
						}
						catch(Exception e) {
							DebugLog.logThrowable(e);
						}
						finally {
							writeLock.unlock();
						}					
					}
				}).start();
			}
		}
		
		
		@Override
		public String getName() {
			return MyUtils.toKey(cacheKey + isDoubleSize());
		}
	}
	

	//==================================================

	
	public static SqliteTileLayer openStore(MapCache.MapParams params) {
		// Returns null for null params or when the database did not open; dirty is set true only
		// when it opened.
		SqliteTileLayer layer = null;

		if (params != null) {			
			params.dirty = false;
			
			SqliteTileLayer aShader = new SqliteTileLayer(params);
			
			if (aShader.isOpen()) {					
				layer = aShader;
				params.dirty = true;
			}
		}
		
		return layer;
	}


}
