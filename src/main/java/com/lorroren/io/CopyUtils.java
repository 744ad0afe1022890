/*
 * Copies input to output in chunks of 8192 bytes or chars until read returns -1. The
 * byte-to-character overloads decode through InputStreamReader, with UTF-8 as the default. Only
 * the file-name overload closes what it opens, and no overload flushes the destination.
 */
package com.lorroren.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream copies; none of them closes the source or the destination except the file it opens.
 */
public class CopyUtils {

	public static void copy(InputStream in, Writer out, String charset) throws IOException {
		// An unknown charset name throws UnsupportedEncodingException, an IOException, before
		// anything is read.
		copy(new InputStreamReader(in, charset), out);
	}

	public static void copy(InputStream in, Writer out) throws IOException {
		copy(in, out, "UTF-8");
	}

	public static void copy(String fileName, Writer out) throws IOException {
		InputStream in = new FileInputStream(fileName);
		try {
			copy(in, out);
		} finally {
			// The file is closed even when the copy fails, and the writer is left open.
			in.close();
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private static void copy(Reader in, Writer out) throws IOException {
		char[] buffer = new char[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
