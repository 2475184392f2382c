package mx.melrilor.campo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "mx.melrilor.campo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.3";
  public static final int VERSION_CODE = 9;
  public static final String API_URL = "https://api.backend.example";
  public static final String SATELITE_CREDITO = "Esri, Maxar, Earthstar Geographics";
  public static final String SATELITE_URL = "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
}
