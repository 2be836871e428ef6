/*
 * Module entry point for the application server. init stores the AppServer in the static app used
 * by ConfigDB and Fineltra, probes option sections "WMSServer" and "WMSServer1" to "WMSServer9",
 * and registers their WMS and SWMS service names for HTTP GET. It then loads configuration and
 * grid data. Each request is handed to a fresh WMSServerImpl.
 */
import ch.infogrips.appserver.module.AppServer;
import ch.infogrips.appserver.module.Request;
import ch.infogrips.appserver.module.RequestServer;

import java.util.Hashtable;

public class WMSServer implements RequestServer {
  
  public static String ModuleName = "WMSServer";
  public final static String ModuleVersion = "2025.0a";
  
  public final static String LogID = "WMS";
  
  public static String WMSServiceBase = "WMS";
  public static String SWMSServiceBase = "SWMS";
  /**
   * Maps each registered service name to the option section it was defined in; a name defined in
   * two sections keeps the later section.
   */
  public static Hashtable WMSServiceOptionsName = null;
  
  /**
   * EPSG codes; Fineltra compares srs arguments against SRS_CH_LV95 and SRS_CH_LV03.
   */
  public static int SRS_WGS84 = 4326;
  public static int SRS_LI_LV03 = 21780;
  public static int SRS_CH_LV03 = 21781;
  public static int SRS_CH_LV95 = 2056;
  public static int SRS_GOOGLE_BING = 3857;
  public static int SRS_OPEN_LAYERS = 900913;

  public static AppServer app = null;
  
  public void init(AppServer app) {
    WMSServiceOptionsName = new Hashtable();
    WMSServer.app = app;
    Log.setLogger(app.getLogger(LogID));
    ConfigDB configdb = new ConfigDB();
    String optionsname;
    String suffix;
    // A section is used only if setOptionsName accepts it, i.e. it defines USER. Service names
    // default to "WMS"/"SWMS" plus the suffix, e.g. "WMS2" and "SWMS2" for section "WMSServer2",
    // and the value "OFF" disables a service. Each name is registered both with and without a
    // leading slash.
    for(int i=0; i<10; i++) {
      if (i==0)
        suffix = "";
      else
        suffix = ""+i;
      optionsname = ModuleName+suffix;
      if (configdb.setOptionsName(optionsname)) {
        for(int j=0; j<2; j++) {
          String service = null;
          String urldef = null;
          String servicebase = null;
          if (j==0) {
            urldef = "WMS_URL";
            servicebase = WMSServiceBase;
          }
          else if (j==1) {
            urldef = "SWMS_URL";
            servicebase = SWMSServiceBase;
          }
          else
            break;
          service = configdb.getOptionNVL(urldef, servicebase+suffix);
          if (service!=null&&!service.equals("OFF")) { // if service is defined, register service
            app.registerHttpGETServer(this, service);
            app.registerHttpGETServer(this, "/"+service);
            WMSServiceOptionsName.put(service, optionsname);
          }
        }
      }
    }
    // Runs after all services are registered; exceptions are only logged, except that
    // Fineltra.initialize exits the JVM on its own failures.
    initialize();
  }

  public void terminate() { }
  
  public String getName() { return ModuleName; }
  public String getVersion() { return ModuleVersion; }
  public int getLoadOrder() { return 2; }

  /**
   * A new WMSServerImpl per request, so only the static state is shared between requests.
   */
  public void execute(Request r) {
    WMSServerImpl impl = new WMSServerImpl();
    impl.execute(r);
  }

  private static void testEnvironment() {
    ConfigDB configdb = new ConfigDB();
    Log.incNestLevel();
    Log.message("USER is "+configdb.getWMSUser());
    Log.message("SRS is "+configdb.getSRS());
    Log.decNestLevel();
  }
  
  private static void initialize() {
    try {
      ConfigDB.initialize();
      Fineltra.initialize();
      Log.message("testing environment ...");
      testEnvironment();
    }
    catch(Exception e) {
      Log.syserr(e.toString());
    }
  }
  
}
