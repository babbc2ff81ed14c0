package com.mellalix.supercasino;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean(null);
}
