package com.fenrato.clientupdator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
