/*
 * Runs Fineltra.transformPoint between WMSServer's LV95 and LV03 codes over a two-triangle grid,
 * which loadGrid writes as two files before running WMSServer.init. The LV03 vertices stray a few
 * metres from the constant 2000000/1000000 shift. As a result, a point inside a triangle, a
 * vertex, a point outside the grid and an unloaded grid each give a different result.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.infogrips.appserver.module.AppServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FineltraTest {

  @TempDir
  Path dir;

  /** One ITF record: the header naming the triangle, then its closed outline. */
  private static String triangle(String name, double... xy) {
    return "OBJE "+name+"\nSTPT "+xy[0]+" "+xy[1]+"\nLIPT "+xy[2]+" "+xy[3]+"\nLIPT "+xy[4]+" "+xy[5]
        +"\nLIPT "+xy[0]+" "+xy[1]+"\nELIN\n";
  }

  /** Loads a grid of two triangle pairs, the second named name2 in the LV03 file. */
  private void loadGrid(String name2) throws Exception {
    // The grid files land beside the system directory, at systemdir+"\\db\\grid\\...".
    String system = Files.createDirectories(dir.resolve("system")).toString();
    AppServer app = new AppServer(new Hashtable<>(), system, system, system);
    WMSServer.app = app;
    // The LV95 file ends with \r\n and the LV03 file with \n; TextFile.readln strips either
    // ending.
    String head = "SCNT\nTABL Surface_Geometry\n";
    Files.writeString(Paths.get(ConfigDB.getGridFile("LV95")), head
        +triangle("T1", 2600000, 1200000, 2610000, 1200000, 2610000, 1210000)
        +triangle("T2", 2600000, 1200000, 2610000, 1210000, 2600000, 1210000)+"ETAB\r\n");
    // LV03 vertices deviate from the constant shift by (1,2), (4,5), (7,8) and (10,11) metres.
    Files.writeString(Paths.get(ConfigDB.getGridFile("LV03")), head
        +triangle("T1", 600001, 200002, 610004, 200005, 610007, 210008)
        +triangle(name2, 600001, 200002, 610007, 210008, 600010, 210011)+"ETAB\n");
    new WMSServer().init(app);
  }

  /**
   * A tolerance of 1e-6 absorbs floating-point rounding in the interpolation.
   */
  private static void assertPoint(double x, double y, Fineltra.Point p) {
    assertEquals(x, p.x, 1e-6);
    assertEquals(y, p.y, 1e-6);
  }

  @Test
  void gridShiftsInsideTrianglesAndConstantShiftOutside() throws Exception {
    loadGrid("T2");
    int lv95 = WMSServer.SRS_CH_LV95, lv03 = WMSServer.SRS_CH_LV03;
    // Weights 1/2, 1/4, 1/4 on the vertices of T1, in both directions.
    Fineltra.Point p = Fineltra.transformPoint(new Fineltra.Point(2605000, 1202500), lv95, lv03);
    // The deviation is 0.5*(1,2)+0.25*(4,5)+0.25*(7,8) = (3.25,4.25), added to the constant result
    // 605000/202500.
    assertPoint(605003.25, 202504.25, p);
    assertPoint(2605000, 1202500, Fineltra.transformPoint(p, lv03, lv95));
    // A vertex of T2 only, away from T1.
    assertPoint(600010.0, 210011.0, Fineltra.transformPoint(new Fineltra.Point(2600000, 1210000), lv95, lv03));
    // Outside both triangles, only the constant shift applies.
    assertPoint(500000.0, 100000.0, Fineltra.transformPoint(new Fineltra.Point(2500000, 1100000), lv95, lv03));
  }

  @Test
  void mismatchedTriangleNamesLeaveTheGridUnloaded() throws Exception {
    loadGrid("T3");
    // Without a loaded grid, the point that gave 605003.25/202504.25 gets only the constant shift.
    assertPoint(605000, 202500,
        Fineltra.transformPoint(new Fineltra.Point(2605000, 1202500), WMSServer.SRS_CH_LV95, WMSServer.SRS_CH_LV03));
  }
}
