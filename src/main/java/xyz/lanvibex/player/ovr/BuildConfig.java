package xyz.lanvibex.player.ovr;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "xyz.lanvibex.player.ovr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2880;
  public static final String VERSION_NAME = "1.1.9";
}
