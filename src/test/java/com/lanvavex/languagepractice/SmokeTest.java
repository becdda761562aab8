package com.lanvavex.languagepractice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanvavex.languagepractice");
		System.out.println("LAUNCH " + launch);
		LanguagePracticeActivity a = Robolectric.buildActivity(LanguagePracticeActivity.class, launch).setup().get();
		for (int i = 0; i < 200 && !a.isLoaded(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
		L2UTextView v = a.findViewById(R.id.originalView);
		System.out.println("TEXT " + v.getText() + " | " + ((android.widget.TextView) a.findViewById(R.id.translationView)).getText());
		System.out.println("NET " + LoaderEngine.getConnectionStatus(a) + " ext " + LoaderEngine.isExternalStorageWritable() + " layout " + v.getLayout() + " h " + v.getHeight());
		assertTrue(a.isLoaded());
	}
}
