package com.artifex.mupdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MuPDFActivity
 * A stand-in for the MuPDF Android viewer (com.artifex.mupdf.MuPDFActivity), a third-party
 * library that no package registry serves. A PDF renderer is not rebuilt here: this Activity
 * only opens the document the intent's data names (a plain file path or a file:// URI) and
 * shows its title, file name and page count as text, or an error line when the file is missing
 * or is not a PDF.
 */
public class MuPDFActivity extends Activity
{
	private static final String TAG = "MuPDFActivity";

	// "/Type /Page" objects, not "/Type /Pages"
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern TITLE = Pattern.compile("/Title\\s*\\(([^)]*)\\)");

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
			data = Files.readAllBytes(new File(uri.getPath()).toPath());
		} catch (Exception e) {
			Log.e(TAG, "Cannot open " + uri + ": " + e);
			return "Cannot open " + name + ": " + e.getMessage();
		}
		// ISO-8859-1 maps each byte to one char, so the scan below is a byte scan
		String s = new String(data, StandardCharsets.ISO_8859_1);
		if (!s.startsWith("%PDF"))
			return "Not a PDF document: " + name;

		int pages = 0;
		// This counts page objects in the raw bytes, so pages kept in compressed object streams
		// are missed; MuPDF counts them from the page tree.
		Matcher m = PAGE.matcher(s);
		while (m.find())
			pages++;

		Matcher t = TITLE.matcher(s);
		if ((title == null || title.trim().length() == 0) && t.find())
			title = t.group(1);
		if (title == null || title.trim().length() == 0)
			title = name;
		return title + "\n\n" + name + "\n" + pages + (pages == 1 ? " page" : " pages");
	}
}
