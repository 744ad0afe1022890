/*
 * Builds an HTML report by passing each location to a JSON info writer and a JSON data writer,
 * each with its own file. close closes both, then assembles this file from the filled header, the
 * info file, a separator, the data file and the filled footer. The info and data files stay on
 * disk. rewriteReport reads them back to rebuild the report with new template properties.
 */
package com.lorroren.io.writer;

import android.content.Context;
import android.os.Bundle;

import com.lorroren.io.CopyUtils;
import com.lorroren.io.SubFolder;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.LocationData;
import com.lorroren.location.stats.TrackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * readable report
 *
 */
public class ReportWriter  extends TrackWriter {

	protected final JSONInfoWriter infoWriter;
	protected final JSONDataWriter dataWriter;

	public ReportWriter( TrackFilesCfg cfg, TrackInfo stats, Bundle settings, Context ctx) throws IOException {
		super(cfg, TrackFileType.report, settings);

		infoWriter = new JSONInfoWriter(cfg, stats, settings);
		dataWriter = new JSONDataWriter(cfg, settings);
	}

	@Override
	public void open() throws IOException {
		super.open();

		infoWriter.open();
		dataWriter.open();
	}

	@Override
	public void writeLocation(LocationData location) throws IOException {
		dataWriter.write(location);
		infoWriter.write(location);
	}

	@Override
	public void close() throws IOException {

		// Both helpers must be closed so their files are complete before being copied below.
		infoWriter.close();
		dataWriter.close();

		// info
		Map<String,String> values = getTemplateProperties();
		String header = fillResourceTemplate( Resources.report_header, values );
		writer.write(header);
		CopyUtils.copy( cfg.getFileName(TrackFileType.info), writer );

		// data
		write(Resources.report_separator);
		CopyUtils.copy( cfg.getFileName(TrackFileType.data), writer );

		// footer
		String footer = fillResourceTemplate( Resources.report_footer, values );
		writer.write(footer);

		super.close();
	}

	public static void rewriteReport(TrackFilesCfg cfg, Map<String, String> properties) {
		SubFolder sf = TrackFileType.report.getSubfolder();
		// The target path is the report subfolder under cfg's home, named by applying the report
		// type's name format to cfg's time.
		File folder = new File( sf.extendPath(cfg.getHome()) );
		File file = new File( folder, TrackFileType.report.getNameFormat().format(cfg.getTime()) );
		OutputStreamWriter stream = null;
		try {
			// No charset is given, so the platform default encoding is used.
			stream = new OutputStreamWriter( new FileOutputStream( file) );
			String text = fillResourceTemplate( Resources.report_header, properties );
			stream.write(text);
			CopyUtils.copy( cfg.getFileName(TrackFileType.info), stream );
	
			write(Resources.report_separator, stream);
			CopyUtils.copy( cfg.getFileName(TrackFileType.data), stream );
	
			text = fillResourceTemplate( Resources.report_footer, properties );
			stream.write(text);
		} catch (IOException e) {
			// Read or write failures are rethrown unchecked, so callers need not declare
			// IOException.
			throw new RuntimeException(e);
		} finally {
			try {
				// stream is still null if opening the file failed, so only an opened stream is
				// closed.
				if (stream != null) stream.close();
			} catch (IOException e) {
				// close failures are ignored
			}
		}
	}

	@Override
	public String[] getFileNames() {
		return new String[] { getPrimaryFileName(), infoWriter.getPrimaryFileName(),dataWriter.getPrimaryFileName() };
	}

}
