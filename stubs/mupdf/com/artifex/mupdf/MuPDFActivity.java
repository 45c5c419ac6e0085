package com.artifex.mupdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MuPDFActivity
 * A stand-in for the MuPDF Android viewer (com.artifex.mupdf.MuPDFActivity), a third-party
 * library that no package registry serves. A PDF renderer is not rebuilt here: this Activity
 * only opens the document the intent's data names (a plain file path, a file:// or a content://
 * URI) and shows its title, file name and page count as text, or an error line when the file is
 * missing or is not a PDF.
 */
public class MuPDFActivity extends Activity
{
	private static final String TAG = "MuPDFActivity";

	// "/Type /Page" objects, not "/Type /Pages"
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern TITLE = Pattern.compile("/Title\\s*\\(");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setTextSize(18);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		String title = intent.getStringExtra("title");
		text.setText(describe(uri, title));
	}

	private String describe(Uri uri, String title)
	{
		if (uri == null)
			return "No document given";
		String name = uri.getLastPathSegment();
		byte[] data;
		try {
			data = read(uri);
		} catch (Exception e) {
			Log.e(TAG, "Cannot open " + uri + ": " + e);
			return "Cannot open " + name + ": " + e.getMessage();
		}
		// ISO-8859-1 maps each byte to one char, so the scan below is a byte scan
		String s = new String(data, StandardCharsets.ISO_8859_1);
		if (!s.startsWith("%PDF"))
			return "Not a PDF document: " + name;

		int pages = 0;
		Matcher m = PAGE.matcher(s);
		while (m.find())
			pages++;

		if (title == null || title.trim().length() == 0)
			title = pdfTitle(s);
		if (title == null || title.trim().length() == 0)
			title = name;
		return title + "\n\n" + name + "\n" + pages + (pages == 1 ? " page" : " pages");
	}

	private byte[] read(Uri uri) throws Exception
	{
		String scheme = uri.getScheme();
		InputStream in;
		if (scheme == null || scheme.equals("file"))
			in = new FileInputStream(new File(uri.getPath()));
		else
			in = getContentResolver().openInputStream(uri);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * pdfTitle
	 * The literal string of the first /Title entry, e.g. "/Title (Term dates)", or null. A
	 * UTF-16 title (starting with the byte order mark FE FF) is decoded as such.
	 */
	private String pdfTitle(String s)
	{
		Matcher m = TITLE.matcher(s);
		if (!m.find())
			return null;
		StringBuilder sb = new StringBuilder();
		int depth = 1;
		for (int i = m.end(); i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char e = s.charAt(++i);
				sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
				continue;
			}
			if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				break;
			sb.append(c);
		}
		String t = sb.toString();
		if (t.startsWith("\u00fe\u00ff"))
			t = new String(t.substring(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_16BE);
		return t;
	}
}
