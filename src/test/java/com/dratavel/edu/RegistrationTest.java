/*
 * Exercises registration, reached when StartActivity runs with pre-registration on. open() sets
 * the static flag, lets StartActivity route to the registration screen and builds that screen from
 * the captured intent. save() clears earlier toasts, fills the four fields and clicks the save
 * menu item. A valid save ends on the profile screen, with the school description stored and the
 * registration written to the backend's state.properties. Invalid fields are refused one at a
 * time, and an id the server does not know is refused while the details are still kept.
 */
package com.dratavel.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dratavel.TestBackend;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/** The registration job: first screen under pre-registration, checks, save, ocpmRegister. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
	/**
	 * Shadow of the application, used to read the activities the app starts.
	 */
	private ShadowApplication mApp;

	private Path mData;

	@Before
	public void setUp() throws Exception
	{
		mData = TestBackend.start();
		mApp = shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown()
	{
		TestBackend.stop();
	}

	private RegistrationViewActivity open()
	{
		// Static flag, set before StartActivity is built so that its start-up routes to the
		// registration screen.
		StartActivity.gUsePreRegistration = true;
		Robolectric.buildActivity(StartActivity.class).setup();
		Intent i = mApp.getNextStartedActivity();
		assertEquals(RegistrationViewActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(RegistrationViewActivity.class, i).setup().get();
	}

	private static void fill(RegistrationViewActivity a, String email, String first, String last, String phone)
	{
		((TextView) a.findViewById(R.id.reg_email)).setText(email);
		((TextView) a.findViewById(R.id.reg_firstname)).setText(first);
		((TextView) a.findViewById(R.id.reg_lastname)).setText(last);
		((TextView) a.findViewById(R.id.reg_contactno)).setText(phone);
	}

	private static void save(RegistrationViewActivity a, String email, String first, String last, String phone)
	{
		// Clearing first means the toast read after a save comes from that save, not an earlier
		// case.
		ShadowToast.reset();
		fill(a, email, first, last, phone);
		shadowOf(a).clickMenuItem(R.id.saveprofile);
	}

	@Test
	public void registersAndOpensProfile() throws Exception
	{
		RegistrationViewActivity reg = open();
		save(reg, "ann@example.com", "Ann", "Smith", "0123 456789");
		// The server answers asynchronously, so the test polls until an activity is queued.
		assertTrue(TestBackend.waitFor(() -> mApp.peekNextStartedActivity() != null));
		Intent next = mApp.getNextStartedActivity();
		assertEquals(ProfileViewActivity.class.getName(), next.getComponent().getClassName());
		ProfileViewActivity profile = Robolectric.buildActivity(ProfileViewActivity.class, next).setup().get();
		// The profile's check boxes appear only after its categories load; 21000 is the first box.
		assertTrue(TestBackend.waitFor(() -> profile.findViewById(21000) != null));
		assertEquals("Whole School", ((TextView) profile.findViewById(21000)).getText().toString());
		assertEquals("Demo School Main Site", Data.getString("desc"));
		// The backend records the registration under id REG-1001 as one line with the name, email
		// and phone.
		assertTrue(new String(Files.readAllBytes(mData.resolve("state.properties")), "UTF-8")
				.contains("registered.REG-1001=Ann Smith <ann@example.com> 0123 456789"));
	}

	@Test
	public void fieldsCheckedInOrderAndUnknownIdRefused()
	{
		RegistrationViewActivity reg = open();
		// Each row gives email, first name, last name, phone and the expected message; each row
		// corrects the field the previous row failed on, so fields are checked in that order and a
		// single space counts as invalid.
		Object[][] cases = {
				{ "ann.example.com", "", "", "", R.string.reginvalidemail },
				{ "ann@example.com", " ", "", "", R.string.reginvalidfirstname },
				{ "ann@example.com", "Ann", " ", "", R.string.reginvalidlastname },
				{ "ann@example.com", "Ann", "Smith", " ", R.string.reginvalidphoneno } };
		for (Object[] c : cases) {
			save(reg, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			assertEquals(reg.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
		}
		// None of the refused attempts stored the email.
		assertEquals(null, Data.getString(RegistrationViewActivity.KEY_EMAIL));

		// An id the backend does not know makes the server refuse the save, and no activity is
		// started.
		Data.writeString("registrationcode", "REG-9999");
		save(reg, "ann@example.com", "Ann", "Smith", "0123 456789");
		assertTrue(TestBackend.waitFor(() -> "Your registration id is not recognised".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(null, mApp.getNextStartedActivity());

		// the details were kept: they fill the fields, and the next start goes to the splash screen
		reg = Robolectric.buildActivity(RegistrationViewActivity.class).setup().get();
		assertEquals("0123 456789", ((TextView) reg.findViewById(R.id.reg_contactno)).getText().toString());
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals(SplashViewActivity.class.getName(), mApp.getNextStartedActivity().getComponent().getClassName());
	}
}
