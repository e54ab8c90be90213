package com.ea.games.dragonage;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
