/*
 * Maps each screen layout to an HTML resource stored next to this class and loads that page into a
 * String.
 */
package com.lorroren.activity.main;

import com.lorroren.io.CopyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public enum ScreenLayout {
    active("screen_active.html"), 
    sp_active("screen_sp_active.html"), 
    initial("screen_initial.html"),
    sp_initial("screen_sp_initial.html");

    private String resource;

    private ScreenLayout(String resource) {
        this.resource = resource;
    }

    public String getResourceName() {
        return resource;
    }

    /**
     * Reads the whole resource through CopyUtils with the charset name utf8 and rethrows any
     * IOException unchecked as a RuntimeException.
     */
    public String getHtml() {
        StringWriter writer = new StringWriter();
        try {
            InputStream is = getInputStream();
            CopyUtils.copy(is, writer, "utf8");
            is.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    private InputStream getInputStream() {
        // The name is relative, so it is resolved inside the package of ScreenLayout.
        return ScreenLayout.class.getResourceAsStream(resource);
    }
}
