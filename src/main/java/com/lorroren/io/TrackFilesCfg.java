/*
 * Holds a track's home folder and launch time. A file path is the type's subfolder under home plus
 * the type's date format applied to the time, which uses the default time zone.
 */
package com.lorroren.io;

import java.io.File;

/**
 * Where the files of one track live: the home folder and the track's launch time.
 */
public class TrackFilesCfg {
	final String home;
	private final long time;

	public TrackFilesCfg(String home, long time) {
		this.home = home;
		this.time = time;
	}

	public String getHome() {
		return home;
	}

	public long getTime() {
		return time;
	}

	public String getFileName(TrackFileType type) {
		return new File(type.getSubfolder().extendPath(home), type.getNameFormat().format(time)).getAbsolutePath();
	}

	public boolean checkHomeExists() {
		return checkFolderExists(home, false);
	}

	public static boolean checkFolderExists(String folder, boolean create) {
		File f = new File(folder);
		// With create, mkdirs also makes missing parents. The result is false when the path exists
		// but is not a directory, or when creation fails.
		return f.isDirectory() || (create && f.mkdirs());
	}

	public static boolean checkFileExists(String file) {
		return new File(file).isFile();
	}
}
