package com.syvivo.expense;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
