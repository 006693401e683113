/*
 * Checks that with no active network, made by clearing the shadow ConnectivityManager's network
 * info, the launch still ends on MainActivity; GetCoupons is nulled by hand because GlobalVars
 * statics outlive each test.
 */
package hu.renrivik.westend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void fresh() {
		AppRunner.reset();
	}

	@Test
	public void withNoServerReachableTheStartStillEndsOnTheMainScreen() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		GlobalVars.GetCoupons = null;

		assertEquals(MainActivity.class, AppRunner.start().getClass());
	}
}
