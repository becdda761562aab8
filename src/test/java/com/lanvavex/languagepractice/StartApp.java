package com.lanvavex.languagepractice;

import org.junit.Test;

/**
 * The app's start under Robolectric, its host here (README: `mvn test -Dtest=StartApp`): the
 * servers' stand-in comes up, the launcher activity starts, and what the main screen shows is
 * printed. It is not part of the test suite.
 */
public class StartApp extends AppHarness {
	@Test
	public void start() throws Exception {
		LanguagePracticeActivity main = startApp();
		System.out.println("Servers' stand-in on 127.0.0.1:" + server.getPort());
		System.out.println("Text:\n" + text(main, R.id.originalView));
		System.out.println("Translation:\n" + text(main, R.id.translationView));
	}
}
