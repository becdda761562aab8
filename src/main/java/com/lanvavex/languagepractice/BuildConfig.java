package com.lanvavex.languagepractice;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
