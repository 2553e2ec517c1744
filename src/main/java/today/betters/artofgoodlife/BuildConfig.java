package today.betters.artofgoodlife;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "today.betters.mostimportantthing";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "marks";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.3.1";
}
