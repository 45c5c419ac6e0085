/*
 * Registers two recording handlers by name, binds request ids to them, and checks that a plain
 * binding reaches only its named handler, a binding made with the true flag reaches every handler,
 * args are emptied after dispatch, and unbound ids or removed handlers deliver nothing.
 */
package com.dratavel.lib.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The request-routing job. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest
{
	private static class Handler implements IRequestHandler
	{
		List<String> mSeen = new ArrayList<String>();

		@Override
		public void handleRequest(int requestID, List<Object> args)
		{
			// The args list is turned into text at call time, before the manager empties it, which
			// is why the later assertions still see its items.
			mSeen.add(requestID + ":" + args);
		}
	}

	@Test
	public void routesToNamedHandlerOrToAllAndClearsArgs()
	{
		RequestManager manager = new RequestManager();
		Handler map = new Handler();
		Handler menu = new Handler();
		manager.addRequestHandler("map", map);
		manager.addRequestHandler("menu", menu);
		manager.setRequestHandlerData(manager.new RequestHandlerData(6, "map"));
		manager.setRequestHandlerData(manager.new RequestHandlerData(7, "menu", true));

		List<Object> args = RequestUtils.packArgs(new Object[] { "a", 1 });
		manager.handleRequest(6, args);
		assertEquals("[6:[a, 1]]", map.mSeen.toString());
		assertTrue(menu.mSeen.isEmpty());
		assertTrue(args.isEmpty());

		manager.handleRequest(7, RequestUtils.packArgs(new Object[] { "b" }));
		assertEquals("6:[a, 1]", map.mSeen.get(0));
		assertEquals("7:[b]", map.mSeen.get(1));
		assertEquals("[7:[b]]", menu.mSeen.toString());

		// Id 8 has no binding; the test expects no handler call and no exception.
		manager.handleRequest(8, RequestUtils.packArgs(new Object[] { "c" }));
		manager.removeHandler("map");
		manager.handleRequest(6, RequestUtils.packArgs(new Object[] { "d" }));
		assertEquals(2, map.mSeen.size());
		// An empty array packs to an empty list.
		List<Object> none = RequestUtils.packArgs(new Object[0]);
		assertEquals("[e]", RequestUtils.packArgs(new Object[] { "e" }).toString());
		assertTrue(none.isEmpty());
	}
}
