/*
 * Starts the host once with AppServer.start and an options file holding four WMSServer option
 * sets. The tests then send HTTP GETs to the module's paths and check status codes, content types,
 * decoded images, XML answers and the captured log. The log list and the images folder are static
 * and shared by all tests, so a log check can match a line written by an earlier test's request.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.infogrips.appserver.module.AppServer;
import ch.infogrips.geoshop.server.ServerUser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each WMS request, through the stand-in host started on the module as a user starts it. */
class WMSServerTest {

  @TempDir
  static Path dir;
  static Path images;
  static String base;
  /**
   * A Vector is used because the handler appends from the host's per-connection threads while the
   * tests read the list.
   */
  static final List<String> log = new Vector<String>();

  @BeforeAll
  static void startHost() throws Exception {
    // The handler is attached before start, so the messages that init logs at start-up are
    // captured too.
    Logger.getLogger(WMSServer.LogID).addHandler(new Handler() {
      public void publish(LogRecord r) { log.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    });
    int port;
    // Port 0 lets the system pick a free port; the socket is closed again and only its number goes
    // to the host.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    images = Files.createDirectory(dir.resolve("images"));
    // User files land beside the user directory, at userdir+"\\users\\"+name+".usr".
    Path host = Files.createDirectory(dir.resolve("host"));
    // Every WMSServer set repeats the port, since ConfigDB builds the local URL from the set's own
    // HTTP_PORT.
    String common = "HTTP_PORT="+port+"\n";
    // MAX_PIXELS=500 drives the WIDTH 501 case and SWMS_URL=OFF removes SWMS2. WMSServer3, which
    // has no USER, answers 404 at WMS3, and WMSServer2 archives images up to number 2.
    Path options = Files.writeString(dir.resolve("host.ini"),
        "[AppServer]\nHTTP_PORT="+port+"\nSYSTEM_DIR=stubs/sample\nUSER_DIR="+host+"\nDATA_DIR="+host+"\nMODULES=WMSServer\n"
        +"[WMSServer]\nUSER=wms\nPASSWORD=secret\nSRS=EPSG:21781\nLOG_WMS_REQUESTS=ON\nMAX_PIXELS=500\nLOAD_GRID=OFF\n"+common
        +"[WMSServer1]\nUSER=wms1\nCHECK_PRIVILEGE=ON\n"+common
        +"[WMSServer2]\nUSER=wms2\nSWMS_URL=OFF\nIMAGE_SAVE=ON\nIMAGE_DIR="+images+"\nIMAGE_MAXCOUNT=2\n"
        +"IMAGE_ANNOTATION=lower_right\nIMAGE_LOG=ON\n"+common
        +"[WMSServer3]\nWMS_URL=WMS3\n"+common
        +"[WMSLayerMapper]\nroads=streets,paths\n");
    AppServer.start(options.toString());
    base = "http://localhost:"+port+"/";
  }

  private static HttpResponse<byte[]> get(String pathAndQuery, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base+pathAndQuery));
    // Headers come as name, value pairs, the form that HttpRequest.Builder.headers takes; the call
    // is skipped when there are none.
    if (headers.length>0)
      request.headers(headers);
    return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        .send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static String text(String pathAndQuery, String... headers) throws Exception {
    return new String(get(pathAndQuery, headers).body());
  }

  private static BufferedImage image(byte[] bytes) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(bytes));
  }

  private static final String MAP = "REQUEST=GetMap&LAYERS=roads&BBOX=600000,200000,601000,201000&WIDTH=40&HEIGHT=30";
  private static final String INFO = "REQUEST=GetFeatureInfo&LAYERS=roads&WIDTH=100&HEIGHT=100&X=50&Y=50&BBOX=";

  /** The point that the renderer stand-in was asked about. */
  private static double[] point(String answer) {
    // The character class also admits the minus sign and the exponent form that Double.toString
    // can produce.
    Matcher m = Pattern.compile("point=\"([-\\d.E]+)/([-\\d.E]+)\"").matcher(answer);
    assertTrue(m.find(), answer);
    return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
  }

  @Test
  void startRegistersTheServicesOfEachOptionSetWithUser() throws Exception {
    // Set n answers at WMSn and SWMSn, with no number for the first set.
    for (String service : new String[] {"WMS", "SWMS", "WMS1", "SWMS1", "WMS2"})
      assertEquals(200, get(service+"?REQUEST=GetCapabilities").statusCode(), service);
    assertEquals(404, get("SWMS2?REQUEST=GetCapabilities").statusCode());
    assertEquals(404, get("WMS3?REQUEST=GetCapabilities").statusCode());
    // The three leading spaces are one Log nest level.
    assertTrue(log.contains("   USER is wms") && log.contains("   SRS is EPSG:21781"), log.toString());
  }

  @Test
  void getMapAnswersTheImageInTheRequestedFormat() throws Exception {
    // BGCOLOR 0x00FF00 reaches the renderer as the background colour and comes back as pure green;
    // the mask drops the alpha byte.
    HttpResponse<byte[]> png = get("WMS?"+MAP+"&FORMAT=image/png&BGCOLOR=0x00FF00");
    assertEquals("image/png", png.headers().firstValue("Content-Type").get());
    BufferedImage image = image(png.body());
    assertEquals(40, image.getWidth());
    assertEquals(30, image.getHeight());
    assertEquals(0x00FF00, image.getRGB(5, 5) & 0xFFFFFF);

    HttpResponse<byte[]> jpeg = get("WMS?"+MAP+"&FORMAT=image/jpeg");
    assertEquals("image/jpeg", jpeg.headers().firstValue("Content-Type").get());
    assertEquals(40, image(jpeg.body()).getWidth());
  }

  @Test
  void getFeatureInfoAsksForTheMapPointAndTheMappedLayers() throws Exception {
    // X=25 of 100 pixels gives 600000+0.25*1000 = 600250, and Y=75 counts down from the top edge,
    // giving 201000-0.75*1000 = 200250. The layer roads is mapped to streets,paths by the
    // WMSLayerMapper set.
    HttpResponse<byte[]> r = get("WMS?REQUEST=GetFeatureInfo&QUERY_LAYERS=roads&BBOX=600000,200000,601000,201000"
        +"&WIDTH=100&HEIGHT=100&X=25&Y=75");
    assertEquals("text/xml", r.headers().firstValue("Content-Type").get());
    assertTrue(new String(r.body()).contains("point=\"600250.0/200250.0\" layers=\"streets,paths\""));
  }

  @Test
  void getCapabilitiesAnswersTheCapabilitiesDocument() throws Exception {
    for (String request : new String[] {"GetCapabilities", "capabilities"}) {
      HttpResponse<byte[]> r = get("WMS?SERVICE=WMS&REQUEST="+request);
      assertEquals("text/xml", r.headers().firstValue("Content-Type").get());
      assertTrue(new String(r.body()).contains("<WMS_Capabilities version=\"1.3.0\""));
    }
  }

  @Test
  void accessCheckNeedsAUserFileWithPasswordAndPrivilege() throws Exception {
    String userdir = dir.resolve("host").toString();
    // Writes two user files into the host's user folder, only the first with an extra wms
    // argument. With CHECK_PRIVILEGE=ON in WMSServer1, only that user gets through, and the
    // credentials travel in the user and password headers.
    ServerUser.main(new String[] {userdir, "anna", "pw", "maps", "wms"});
    ServerUser.main(new String[] {userdir, "otto", "pw", "maps"});
    String ok = "<WMS_Capabilities";
    assertTrue(text("WMS1?REQUEST=GetCapabilities", "user", "anna", "password", "pw").contains(ok));
    assertTrue(text("WMS1?REQUEST=GetCapabilities", "user", "anna", "password", "no").contains("invalid user / password"));
    assertTrue(text("WMS1?REQUEST=GetCapabilities").contains("invalid user / password"));
    assertTrue(text("WMS1?REQUEST=GetCapabilities", "user", "otto", "password", "pw")
        .contains("user otto has no privilege to access WMS"));
  }

  @Test
  void bboxIsReprojectedToTheServerSrs() throws Exception {
    // Expected values from the approximate formulas for Swiss projection coordinates (about 1 m).
    double[] wgs84 = point(text("WMS?"+INFO+"7.43,46.94,7.45,46.96&SRS=EPSG:4326&VERSION=1.1.1"));
    assertEquals(600103.9, wgs84[0], 1.0);
    assertEquals(199879.7, wgs84[1], 1.0);
    double[] axes130 = point(text("WMS?"+INFO+"46.94,7.43,46.96,7.45&CRS=EPSG:4326&VERSION=1.3.0"));
    assertEquals(wgs84[0], axes130[0], 1e-6);
    assertEquals(wgs84[1], axes130[1], 1e-6);
    // This Web Mercator box surrounds the same place as the degree box above.
    double[] mercator = point(text("WMS?"+INFO+"827103.8,5932286.0,829330.2,5935547.5&SRS=EPSG:3857"));
    assertEquals(600103.9, mercator[0], 1.0);
    assertEquals(199879.7, mercator[1], 1.0);
    // LV95 loses exactly 2000000/1000000 because LOAD_GRID is OFF.
    double[] lv95 = point(text("WMS?"+INFO+"2600000,1200000,2601000,1201000&SRS=EPSG:2056"));
    assertEquals(600500.0, lv95[0], 1e-6);
    assertEquals(200500.0, lv95[1], 1e-6);
    // An SRS the server does not support leaves the box as given, so the centre stays at 600500.
    double[] unsupported = point(text("WMS?"+INFO+"600000,200000,601000,201000&SRS=EPSG:1234"));
    assertEquals(600500.0, unsupported[0], 1e-6);
  }

  @Test
  void imageArchiveNumbersTheMapsAndWrapsAtMaxCount() throws Exception {
    // Only this test asks WMS2 for maps, so the first two saves are numbered 1 and 2.
    String map = "WMS2?"+MAP+"&FORMAT=image/png";
    get(map);
    get(map);
    Path first = Paths.get(images+"\\wms1.png");
    BufferedImage saved = image(Files.readAllBytes(first));
    assertEquals(40, saved.getWidth());
    // (39,29) is the bottom-right pixel, where the lower_right annotation label draws 0xFAFAFA
    // over the white background.
    assertEquals(0xFAFAFA, saved.getRGB(39, 29) & 0xFFFFFF, "annotation label in the lower right corner");
    assertTrue(Files.exists(Paths.get(images+"\\wms2.png")));
    Files.delete(first);
    // With IMAGE_MAXCOUNT 2, the third save wraps back to wms1.png and recreates the deleted file.
    BufferedImage sent = image(get(map+"&TRANSPARENT=TRUE").body());
    assertEquals(0, sent.getRGB(0, 0) >>> 24, "the renderer's transparent map, not the archived copy");
    assertTrue(Files.exists(first));
    assertFalse(Files.exists(Paths.get(images+"\\wms3.png")));
    assertTrue(log.stream().anyMatch(m -> m.contains("Image saved: wms2.png")));
  }

  @Test
  void badRequestsGetAServiceExceptionReport() throws Exception {
    String report = "<ServiceExceptionReport";
    String missingBbox = text("WMS?REQUEST=GetMap&LAYERS=roads&WIDTH=10&HEIGHT=10&FORMAT=image/png");
    assertTrue(missingBbox.contains(report) && missingBbox.contains("parameter BBOX is missing"));
    // WIDTH 501 exceeds MAX_PIXELS=500, 0xZZ is not hexadecimal, and GetLegendGraphic is not among
    // the handled requests.
    assertTrue(text("WMS?"+MAP.replace("WIDTH=40", "WIDTH=501")+"&FORMAT=image/png").contains("WIDTH is > 500!"));
    assertTrue(text("WMS?"+MAP+"&FORMAT=image/png&BGCOLOR=0xZZ").contains("unable to parse parameter BGCOLOR"));
    assertTrue(text("WMS?REQUEST=GetLegendGraphic").contains("unsupported REQUEST GetLegendGraphic"));
  }

  @Test
  void requestLogShowsTheTranslationWithThePasswordMasked() throws Exception {
    get("WMS?"+MAP+"&FORMAT=image/png");
    // Takes the first matching line from the shared log, which may come from any earlier 40x30
    // GetMap to WMS, since all of them translate alike.
    String translated = log.stream().filter(m -> m.contains("translated to") && m.contains("reqid=image1"))
        .findFirst().orElse("");
    assertTrue(translated.contains("&user=wms&password=***&layers=streets,paths&res=40x30"), translated);
    assertFalse(translated.contains("secret"));
    // WIDTH=0 becomes res=0x30, for which BufferedImage throws inside the renderer and nothing is
    // sent. The module therefore answers that no data was found and shows the request URL with the
    // password masked.
    String failed = text("WMS?"+MAP.replace("WIDTH=40", "WIDTH=0")+"&FORMAT=image/png");
    assertTrue(failed.contains("no data found for") && failed.contains("&password=***&"), failed);
    // Neither the answer nor any captured log line may carry the configured password.
    assertFalse(failed.contains("secret") || log.stream().anyMatch(m -> m.contains("secret")), log.toString());
  }
}
