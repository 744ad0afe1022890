/*
 * Builds the service under Robolectric and registers its binder with the application shadow, then
 * sets up the main activity, drains the main looper and prints one line about the main screen. The
 * line is built from the WebView's "data" JavaScript interface and the length of the HTML last
 * loaded into it. The binder is registered before the activity is built, so the activity's bind
 * request is answered with this service.
 */
package com.lorroren;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lorroren.activity.main.InitialData;
import com.lorroren.activity.main.LorroRenActivity;
import com.lorroren.service.LorroRenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Boots the launcher activity with its service bound as Android binds it, and prints what the
 * main screen shows. Not matched by surefire's includes, so it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class BootDemo {
	@Test
	public void boot() {
		LorroRenService service = Robolectric.buildService(LorroRenService.class).create().get();
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorroRenService.class),
				service.onBind(new Intent(app, LorroRenService.class)));
		LorroRenActivity activity = Robolectric.buildActivity(LorroRenActivity.class).setup().get();
		// Runs everything queued on the main looper, so the page and its interfaces are in place
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = activity.findViewById(R.id.webview);
		InitialData data = (InitialData) shadowOf(web).getJavascriptInterface("data");
		// The HTML passed to the last loadDataWithBaseURL call; only its length is printed.
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		System.out.println("Main screen (" + page.length() + " characters of HTML): " + data.getTimeTitle() + " " + data.getTime() + " | " + data.getTime2StartTitle() + " "
				+ data.getTime2Start() + " | " + data.getSpeedTitle() + " " + data.getSpeed() + " "
				+ data.getSpeedUom() + " | buttons: " + data.getStartTitle() + ", SOS");
	}
}
