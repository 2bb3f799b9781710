package jp.peldavio.nora;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.peldavio.nora";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.7.7";
  public static final int VERSION_CODE = 577;
}
