/*
 * Checks that keyed strings, ints, a byte range and typed records written through Data read back
 * after Data.close and a fresh Data.open of the same name, while deleted or unknown keys give null
 * or -1.
 */
package com.dratavel.lib.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store job: values written through Data survive a close and a reopen. */
@RunWith(RobolectricTestRunner.class)
public class DataTest
{
	private static final String DB_NAME = "com.modyme.involve";

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		Data.close();
	}

	@Test
	public void valuesSurviveCloseAndReopen()
	{
		Data.open(mContext, DB_NAME);
		Data.writeString("phoneid", "4711");
		Data.writeInt("keyfirstmenuitem", 3);
		// Offset 1 and length 2 store only the bytes 8 and 7, the array checked after reopening.
		Data.writeByteBuf("blob", new byte[] { 9, 8, 7, 6 }, 1, 2);
		// Rewrites the same key; the reopen check expects 4712, so the later value is the one
		// kept.
		Data.writeString("phoneid", "4712");
		Data.writeString("gone", "x");
		Data data = new Data();
		data.writeHeader("rec-a", 7, true);
		data.write("first");
		data.commit();
		data.writeHeader("rec-b", 7, true);
		data.write("second");
		data.commit();
		Data.getDB().deleteRecord("gone");
		Data.close();

		Data.open(mContext, DB_NAME);
		assertEquals("4712", Data.getString("phoneid"));
		assertEquals(3, Data.getInt("keyfirstmenuitem"));
		assertArrayEquals(new byte[] { 8, 7 }, Data.getByteBuf("blob"));
		assertNull(Data.getString("gone"));
		assertNull(Data.getString("unknown"));
		assertEquals(-1, Data.getInt("unknown"));

		// The test expects true to start the search for type 7 at the first record and false to go
		// on after the last hit, giving rec-a, then rec-b, then -1.
		int first = data.getNextRecordOfType(7, true);
		int second = data.getNextRecordOfType(7, false);
		data.readHeader(first);
		assertEquals("rec-a", Data.getDB().getKey());
		assertEquals("first", data.readString());
		data.readHeader(second);
		assertEquals("rec-b", Data.getDB().getKey());
		assertEquals("second", data.readString());
		assertEquals(-1, data.getNextRecordOfType(7, false));
	}
}
