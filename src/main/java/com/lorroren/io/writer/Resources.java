/*
 * Names the template and archive files bundled next to this class. Each constant holds a relative
 * resource name, which Class resource lookup resolves against this class's package.
 * getResourceAsString reads a whole resource as UTF-8 text and rethrows I/O errors as
 * RuntimeException. The KML, GPX and report writers fill these templates or append them directly.
 */
package com.lorroren.io.writer;

import com.lorroren.io.CopyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

public enum Resources {
	
	repors_arch("reports.zip"),
	report_header("report_header.html"),
	report_separator("report_separator.html"),
	report_footer("report_footer.html"),		
	gpx10_header("gpx10_header.xml"),
	gpx10_footer("gpx10_footer.xml"),
	gpx11_header("gpx11_header.xml"),
	gpx11_footer("gpx11_footer.xml"),
	kml21_header("kml21_header.xml"),
	kml21_footer("kml21_footer.xml"),
	kml22_header("kml22_header.xml"),
	kml22_footer("kml22_footer.xml");
	
	private String resource;

	Resources(String resource) {
		this.resource = resource;
	}
	
	public InputStream getInputStream() {
		return Resources.class.getResourceAsStream(resource);
	}

	public String getResourceAsString() {
		StringWriter writer = new StringWriter();
		try {
			InputStream inputStream = getInputStream();
			CopyUtils.copy(inputStream, writer, "utf8");
			inputStream.close();
			return writer.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public URL getResource() {
		return Resources.class.getResource(resource);
	}
}
