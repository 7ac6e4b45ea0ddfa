package cn.mimetra.clashclient;

import androidx.annotation.NonNull;

public final class BuildConfig {
  // Fields from build type: release
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 200;
  @NonNull
  public static final String APPLICATION_ID = "cn.mimetra.clashclient";
  @NonNull
  public static final String BUILD_TYPE = "release";
  @NonNull
  public static final String PANEL_URL = "https://panel.example";
  @NonNull
  public static final String DEBUG_LOGIN_ALLOWLIST = "user@mail.example";
  @NonNull
  public static final String VERSION_NAME = "2.0.0";
}
