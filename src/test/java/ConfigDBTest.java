/*
 * Checks how ConfigDB reads the option sets. configdb writes options.ini into a temporary folder,
 * runs WMSServer.init on an AppServer read from it and returns a new ConfigDB, whose current set
 * setOptionsName then switches.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.infogrips.appserver.module.AppServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigDBTest {

  @TempDir
  Path dir;

  private ConfigDB configdb(String options) throws Exception {
    Path file = Files.writeString(dir.resolve("options.ini"), options);
    new WMSServer().init(new AppServer(AppServer.readOptions(file.toString()), dir.toString(), dir.toString(), dir.toString()));
    return new ConfigDB();
  }

  @Test
  void optionRules() throws Exception {
    ConfigDB c = configdb("[WMSServer]\nUSER=u\nSRS_SHIFT_21781_2056=2000001.5/999999\nHTTP_PORT=81\n"
        +"HOST_URL=http://maps.example\nIMAGE_MAXCOUNT=3\n"
        +"[WMSServer1]\nUSER=v\nSRS_SHIFT_21781_2056=/5\nHOST=h\nHTTP_PORT=82\nHTTP_REDIRECT=on\nSSL_PORT=443\n"
        +"[WMSServer2]\nUSER=w\nSRS_SHIFT_21781_2056=a/5\nIMAGE_MAXCOUNT=x\nHTTP_PORT=83\n"
        +"[GeoShopServer]\nSRS=EPSG:2056\n"
        +"[WMSLayerMapper]\nroads=streets, paths\n");
    // The shift text splits at the slash into two doubles, HOST_URL is taken whole as the global
    // URL, and SRS comes from the GeoShopServer set.
    assertArrayEquals(new double[] {2000001.5, 999999}, c.getSRS_SHIFT_21781_2056());
    assertEquals("http://maps.example", c.getGlobalURL());
    assertEquals("http://localhost:81", c.getLocalURL());
    assertEquals(3, c.getWMSImageMaxCount());
    assertEquals("EPSG:2056", c.getSRS());

    c.setOptionsName("WMSServer1");
    // An empty first number keeps the default 2000000/1000000 and the global URL is built from
    // HOST and HTTP_PORT; with SSL_PORT and HTTP_REDIRECT, the local URL is https.
    assertArrayEquals(new double[] {2000000, 1000000}, c.getSRS_SHIFT_21781_2056());
    assertEquals("http://h:82", c.getGlobalURL());
    assertEquals("https://localhost:443", c.getLocalURL());
    assertNull(c.getWMSImageMaxCount());

    c.setOptionsName("WMSServer2");
    // Non-numeric text makes both getters throw instead of falling back to a default.
    assertThrows(NumberFormatException.class, c::getSRS_SHIFT_21781_2056);
    assertThrows(NumberFormatException.class, c::getWMSImageMaxCount);
    assertEquals("http://localhost:83", c.getGlobalURL());

    // The refused set leaves WMSServer2 current; mapped layer names are split at commas and
    // trimmed, and unmapped ones pass through alone.
    assertFalse(c.setOptionsName("GeoShopServer"));
    assertEquals("WMSServer2", c.getOptionsName());
    assertEquals(List.of("streets", "paths"), c.translateLayer("roads"));
    assertEquals(List.of("rivers"), c.translateLayer("rivers"));
  }

  @Test
  void srsFallsBackToEpsg21781() throws Exception {
    // With no GeoShopServer set at all, the SRS defaults to EPSG:21781.
    assertEquals("EPSG:21781", configdb("[WMSServer]\nUSER=u\n").getSRS());
  }
}
