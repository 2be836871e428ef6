/*
 * Gives typed access to one section of the application server's options, named "WMSServer" unless
 * setOptionsName switches it to a section that defines USER. Each getter reads one option through
 * WMSServer.app, applies a default, and turns "ON"/"OFF" values into booleans, numbers or null.
 * Some values come from fixed sections instead: the SRS fallback reads "GeoShopServer", layer
 * names read "WMSLayerMapper", and the static getGridFile always reads "WMSServer". WMSServer.app
 * must be set before any getter or setter runs.
 */
import ch.infogrips.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

public class ConfigDB {
  
  /**
   * Metres per inch, used by getPixelSize to turn a DPI value into a pixel size in metres.
   */
  private static double inch = 0.0254;
  /**
   * Static, so one counter is shared by every instance; only getNextRequestId changes it.
   */
  private static int RequestId = 0;
  
  private String OptionsName = "WMSServer";

  public static void initialize() { }
  
  /**
   * Keeps the previous section and returns false when the named section has no USER option;
   * WMSServer.init relies on this to probe which sections exist.
   */
  public boolean setOptionsName(String OptionsName) {
    String user = WMSServer.app.getOption(OptionsName, "USER");
    if (user==null)
      return false;
    this.OptionsName = OptionsName;
    return true;
  }

  public String getOptionsName() {
    return OptionsName;
  }
  
  public String getOption(String option) {
    return WMSServer.app.getOption(OptionsName, option);
  }
  
  public String getOptionNVL(String option, String nvl) {
    return WMSServer.app.getOptionNVL(OptionsName, option, nvl);
  }
  
  public Hashtable getOptions() {
    return WMSServer.app.getOptions(OptionsName);
  }
  
  public void setOption(String option, String value) {
    WMSServer.app.setOption(OptionsName, option, value);
  }
  
  public String getUserDir() {
    return WMSServer.app.getUserDir();
  }
  
  public String getWMSUser() {
    return getOption("USER");
  }
  
  public String getSRS() {
    String srs = getOption("SRS");
    if (srs!=null)
      return srs;
    // Used only when the current section has no SRS: the "GeoShopServer" section's SRS, else
    // "EPSG:21781".
    return WMSServer.app.getOptionNVL("GeoShopServer", "SRS", "EPSG:21781");
  }
  
  /**
   * Parses "x/y", e.g. "2000000/1000000", into {x, y}. If the option is absent or has no slash
   * after the first character, the defaults 2000000 and 1000000 are kept; a non-numeric part
   * throws NumberFormatException.
   */
  public double[] getSRS_SHIFT_21781_2056() {
    double x = 2000000.0;
    double y = 1000000.0;
    String s;
    String value = getOption("SRS_SHIFT_21781_2056");
    if (value!=null) {
      int p = value.indexOf("/");
      if (p>0) {
        s = value.substring(0,p);
        x = Double.parseDouble(s);
        s = value.substring(p+1);
        y = Double.parseDouble(s);
      }
    }
    double[] a = new double[2];
    a[0] = x;
    a[1] = y;
    return a;
  }
  
  public String getWMSPassword() {
    return getOption("PASSWORD");
  }
  
  public String getWMSgetCapabilitiesScript() {
    return getOption("GETCAPABILITIES_SCRIPT");
  }
  
  public String getWMSgetFeatureInfoScript() {
    return getOption("GETFEATUREINFO_SCRIPT");
  }
  
  /**
   * Static, so GRID comes from the fixed "WMSServer" section, not from the instance's section;
   * e.g. GRID "CHENyx06" and srs "LV95" give <systemDir>\db\grid\CHENyx06_LV95.itf with backslash
   * separators.
   */
  public static String getGridFile(String srs) {
    String grid = WMSServer.app.getOptionNVL("WMSServer", "GRID", "CHENyx06");
    
    return WMSServer.app.getSystemDir()+"\\db\\grid\\"+grid+"_"+srs+".itf";
  }
  
  public boolean saveWMSImage() {
    String status = getOptionNVL("IMAGE_SAVE", "OFF");
    // The comparison is case sensitive, so only exactly "ON" enables it; the same holds for
    // IMAGE_LOG, LOG_WMS_REQUESTS and CHECK_PRIVILEGE.
    if (status.equals("ON"))
      return true;
    else
      return false;
  }
  
  public String getWMSImageAnnotation() {
    // Upper-cased, so callers can compare against upper-case values whatever case the option uses.
    return getOptionNVL("IMAGE_ANNOTATION", "OFF").toUpperCase();
  }
  
  public boolean getWMSImageLog() {
    String status = getOptionNVL("IMAGE_LOG", "OFF");
    if (status.equals("ON"))
      return true;
    else
      return false;
  }
  
  public String getWMSImageDir() {
    // Both an absent option and the value "OFF" yield null.
    String dir = getOptionNVL("IMAGE_DIR", "OFF");
    if (dir.equals("OFF"))
      return null;
    else
    	return dir;
  }
  
  /**
   * Absent or "OFF" yields null; any other value must be a decimal integer or new Integer throws
   * NumberFormatException.
   */
  public Integer getWMSImageMaxCount() {
    Integer count = null;
    String status = getOptionNVL("IMAGE_MAXCOUNT", "OFF");
    if (status.equals("OFF"))
      ;
    else
      count = new Integer(status);
    return count;
  }
  
  public String getGlobalURL() {
    String globalurl = getOption("HOST_URL");
    if (globalurl==null) {
      if (getOption("HOST")!=null)
        globalurl = "http://"+getOption("HOST")+":"+getOption("HTTP_PORT");
      else
    	  	globalurl = "http://localhost:"+getOption("HTTP_PORT"); 
    }
    return globalurl;
  }
  
  public String getLocalURL() {
    // HTTP_REDIRECT is matched in any case; when on, the local URL uses https and SSL_PORT instead
    // of HTTP_PORT.
    if (getOptionNVL("HTTP_REDIRECT", "OFF").equalsIgnoreCase("ON")) {
      return "https://localhost:"+getOption("SSL_PORT");
    }
    else
    	  return "http://localhost:"+getOption("HTTP_PORT");
  }
  
  /**
   * The WMS layer name itself is the option key in section "WMSLayerMapper". An unmapped layer
   * comes back as a one-element vector holding that name; a mapped value is converted by
   * StringUtil.toVector.
   */
  public Vector translateLayer(String wms_layer) {
    String layers = WMSServer.app.getOption("WMSLayerMapper", wms_layer);
    if (layers==null) {
      Vector result = new Vector(1);
      result.add(wms_layer);
      return result;
    }
    else
    	  return StringUtil.toVector(layers);
  }

  public boolean logWMSRequests() {
    String log = getOptionNVL("LOG_WMS_REQUESTS", "OFF");
    if (log.equals("ON"))
      return true;
    else
      return false;
  }

  /**
   * The defaults "WMS" and "SWMS" have no numeric suffix, unlike the defaults WMSServer.init uses
   * for sections such as "WMSServer2".
   */
  public String getWMSService() {
    return getOptionNVL("WMS_URL", "WMS");
  }

  public String getSecureWMSService() {
    return getOptionNVL("SWMS_URL", "SWMS");
  }

  public boolean checkPrivilege() {
    String priv = getOptionNVL("CHECK_PRIVILEGE", "OFF");
    if (priv.equals("ON"))
      return true;
    else
      return false;
  }
  
  /**
   * 0.0254 divided by DPI; the default 96 gives about 0.000265 m per pixel. DPI must be an integer
   * string or parseInt throws.
   */
  public double getPixelSize() {
    String dpi = getOption("DPI");
    if (dpi==null)
      dpi = "96";
    return inch/Integer.parseInt(dpi);
  }
  
  /**
   * Defaults to 4000; a non-integer value throws NumberFormatException.
   */
  public int getMaxPixels() {
    String pixels = getOption("MAX_PIXELS");
    if (pixels==null)
      pixels = "4000";
    return Integer.parseInt(pixels);
  }
  
  /**
   * Pre-increments, so the first call returns 1.
   */
  public static int getNextRequestId() {
    RequestId++;
    return RequestId;
  }
}
