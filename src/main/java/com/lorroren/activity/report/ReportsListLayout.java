/*
 * Loads the fixed HTML that wraps the report list, reading each constant's named resource as UTF-8
 * text; ReportsListActivity.loadPage puts the header before the generated body and the footer
 * after it.
 */
package com.lorroren.activity.report;

import com.lorroren.io.CopyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public enum ReportsListLayout {
	
	header("list_header.html"),
	footer("list_footer.html");
	
	private String resource;

	ReportsListLayout(String resource) {
		this.resource = resource;
	}

	public String getResourceName() {
		return resource;
	}

	public String getHtml() {
		StringWriter writer = new StringWriter();
		try {
			InputStream v = getInputStream();
			CopyUtils.copy(v, writer, "utf8");
			v.close();
		} catch (IOException e) {
			// Read failures are rethrown unchecked, so callers need no handling.
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

	private InputStream getInputStream() {
		// Load from internal resource
		return ReportsListLayout.class.getResourceAsStream(resource);
	}
}
