/*
 * Read-only content provider that opens files from the application's assets. openAssetFile is the
 * only operation that does work; the others return 0 or null.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SoundAssetProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// nop
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// nop
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// nop
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}
	
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		
		// Only "r" is accepted, compared case-insensitively; null or any write mode is rejected.
		if (mode == null || mode.compareToIgnoreCase("r") != 0) {
			 throw new FileNotFoundException("Invalid mode: " + mode);
		}
		
		List<String> args = uri.getPathSegments();
		if (args == null || args.size() != 2 ||
			(args.get(0).compareToIgnoreCase("sounds") != 0 &&
			 args.get(0).compareToIgnoreCase("platform_sounds") != 0)) {
			 throw new FileNotFoundException("Invalid Uri: " + uri);
		}
		
		String path = args.get(0) + '/' + args.get(1);
		// A name without a dot gets .mp3 appended: "beep" becomes "sounds/beep.mp3", while
		// "beep.wav" stays as it is.
		if (args.get(1).indexOf('.') < 0)
			path += ".mp3";
		
		try {
			return getContext().getAssets().openFd(path);
		} catch (IOException e) {
			// The IOException is rethrown as FileNotFoundException because that is the only
			// checked exception openAssetFile declares.
			throw new FileNotFoundException("Cannot open asset: " + path);
		}
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// nop
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// nop
		return 0;
	}
}
