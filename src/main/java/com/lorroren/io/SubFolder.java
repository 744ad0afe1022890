/*
 * Names the subfolders kept under the track home directory, and checks or creates them.
 * checkExists first requires the home folder itself. The reports folder additionally gets the
 * bundled report archive unpacked into it, and only entries that are absent are extracted.
 */
package com.lorroren.io;

import com.lorroren.io.writer.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public enum SubFolder {
	reports,
	json,
	gpx,
	kml21,
	kml22,
	nmea,
	sbp,
	sbn,
	;

	public String extendPath(String path) { return extendPath(path, this.name()); }

	public boolean checkExists(final TrackFilesCfg cfg, boolean createIfnExists) {
		return cfg.checkHomeExists() 
			? reports.equals(this) 
				? checkReportFoldersExisits(cfg, createIfnExists)
				: TrackFilesCfg.checkFolderExists(extendPath(cfg.home), createIfnExists)
			: false;
	}

	// checks (and optionally extracts) the bundled report files into the reports folder
	private static boolean checkReportFoldersExisits(final TrackFilesCfg cfg, boolean createIfnExists) {
   		boolean result = false;
		if (
    		TrackFilesCfg.checkFolderExists(reports.extendPath(cfg.home), createIfnExists)
    	) {
    		try (ZipInputStream zis = new ZipInputStream(Resources.repors_arch.getInputStream())) {
				ZipEntry ze = null;

				while ((ze = zis.getNextEntry()) != null) {
					// Entry names are appended to the reports path, which already ends in a
					// separator.
					String filename = reports.extendPath(cfg.home) + ze.getName();
				
					if (ze.isDirectory()) {
						if(!TrackFilesCfg.checkFolderExists(filename, createIfnExists)) { return result; }
					} else {
						if(!TrackFilesCfg.checkFileExists(filename)){
							// When only checking, the first missing file makes the result false.
							if(!createIfnExists) { return result; }
							
							byte[] buffer = new byte[1024];
							FileOutputStream fout = new FileOutputStream(filename);
							try {
								int count;
								// read returns -1 at the end of the current entry, not of the
								// whole archive.
								while ((count = zis.read(buffer)) != -1) {
									fout.write(buffer, 0, count);
								}
							} finally {
								fout.close();
							}
						}
					}
					zis.closeEntry();
				}

				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// On a read or write failure the reports folder is removed, which File.delete
				// manages only when the folder is empty, and false is returned.
				new File(reports.extendPath(cfg.home)).delete();
			}
    	}
    	return result;
	}

	private static String extendPath(String path, String name) {
		// Joins with exactly one separator and ends with one: "/data/lorroren" and
		// "/data/lorroren/" both give "/data/lorroren/gpx/" for gpx.
		return path.endsWith(File.separator)
		?   path+name+File.separator
		:   path+File.separator+name+File.separator;
	}
}
