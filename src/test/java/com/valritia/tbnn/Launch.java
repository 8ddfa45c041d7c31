/*
 * Runs MainActivity under Robolectric for the number of seconds in the system property "seconds"
 * (default 30). Each real 50 ms sleep is followed by 50 ms of main-looper time, so the activity's
 * loop and posted screen updates run.
 */
package com.valritia.tbnn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 启动: Robolectric 为宿主运行 MainActivity, 按实时推进主线程, 打印界面上的新行 (mvn -q test -Dtest=Launch -Dseconds=30) */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void run() throws Exception
	{
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		int shown = 0;
		while(System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			String screen = app.get().screen.getText().toString();
			// The screen only grows, so the text past the printed length is exactly the new lines.
			System.out.print(screen.substring(shown));
			shown = screen.length();
		}
		app.destroy();
	}
}
