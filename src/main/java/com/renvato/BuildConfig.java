package com.renvato;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
