/*
 * Declares the contract for resolving the directory where pictures of a named album are stored.
 */
package com.velmenix.camera;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
