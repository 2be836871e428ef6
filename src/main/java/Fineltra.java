/*
 * Converts points between Swiss LV95 (2056) and LV03 (21781) coordinates. initialize reads two
 * triangle files in lockstep into grid as named pairs, then records each pair in every 5000-unit
 * cell its LV95 or LV03 triangle's bounding box touches. transformPoint finds the cell of the
 * input point, picks the first indexed triangle that contains it, and adds the pair's vertex
 * displacements weighted by barycentric areas. If no grid is loaded or no triangle contains the
 * point, a constant 2000000/1000000 shift is used instead. All state is static and shared, and
 * initialize must run before transformPoint can use the grid.
 */
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Fineltra {
  
  /**
   * Null while no grid is loaded; transformPoint then applies only the constant shift.
   */
  private static Vector grid = null;
  /**
   * Cell edge length in coordinate units; a cell key is "j/k" with j = floor(x/5000) and k =
   * floor(y/5000).
   */
  private static double grid_size = 5000d;
  /**
   * index_src holds cells covered by LV95 triangles and index_tgt cells covered by LV03 triangles;
   * each value is a Vector of TrianglePairs.
   */
  private static Hashtable index_src = new Hashtable(1000);
  private static Hashtable index_tgt = new Hashtable(1000);
  
  public static class Point {

    public double x;
    public double y;

    public Point(double x, double y) {
      this.x = x;
      this.y = y;
    }
    
    public String toString() {
      return x+"/"+y;
    }
    
    public void display() {
      Log.message("p="+toString());
    }
  }

  private static class Triangle {

    public Point t1;
    public Point t2;
    public Point t3;

    public Triangle(Point t1, Point t2, Point t3) {
      this.t1 = t1;
      this.t2 = t2;
      this.t3 = t3;
    }
    
    public void display() {
      Log.message("t1="+t1.x+"/"+t1.y);
      Log.message("t2="+t2.x+"/"+t2.y);
      Log.message("t3="+t3.x+"/"+t3.y);
    }
  }
  
  /**
   * src is the triangle read from the LV95 file and tgt the triangle with the same name from the
   * LV03 file; their vertices correspond by position.
   */
  private static class TrianglePair {
    
    public String name;
    public Triangle src;
    public Triangle tgt;
    
    public TrianglePair(String name, Triangle src, Triangle tgt) {
      this.name = name;
      this.src = src;
      this.tgt = tgt;
    }
    
    public void display() {
      Log.message("triangle pair "+name);
      Log.message("src:");
      src.display();
      Log.message("");
      Log.message("tgt:");
      tgt.display();
      Log.message("");
    }
  }
  
  /**
   * Sign of the cross product of (q - p1) and (p2 - p1), telling which side of the line p1-p2 q
   * lies on, with 0 on the line. For p1 (0,0), p2 (1,0) and q (0,1): 0*0 - 1*1 = -1, so it returns
   * -1.
   */
  private static int pside(Point p1, Point p2, Point q) {
    double side =(q.x - p1.x) * (p2.y - p1.y) - (p2.x - p1.x) * (q.y - p1.y);
    if (side<0)
      return -1;
    if (side>0)
      return 1;
    return 0;
  }
  
  /**
   * triside is the side t3 lies on relative to edge t1-t2; cyclic edges keep that orientation, so
   * p is inside when every edge puts it on the triside side. A side of 0 (p on the line through an
   * edge) is accepted at once without testing the remaining edges.
   */
  private static boolean pointInTriangle(Point p, Triangle t) {
    int triside = pside(t.t1, t.t2, t.t3);
    int side = pside(t.t1, t.t2, p);
    if (side==0) return true;
    if (side!=triside) return false;
     
    side = pside(t.t2, t.t3, p);
    if (side==0) return true;
    if (side!=triside) return false;
     
    side = pside(t.t3, t.t1, p);
    if (side==0) return true;
    if (side!=triside) return false;

    return true;
  }
  
  /**
   * Adds tp to every cell the triangle's bounding box touches, so a cell can list triangles that
   * do not contain a given point; findTrianglePair filters those with pointInTriangle. For
   * example, x from 599000 to 606000 covers j = 119 to 121.
   */
  private static void createIndexPages(Hashtable index, Triangle t, TrianglePair tp) {
    double minx = t.t1.x;
    double miny = t.t1.y;
    if (t.t2.x<minx)
      minx = t.t2.x;
    if (t.t2.y<miny)
      miny = t.t2.y;
    if (t.t3.x<minx)
      minx = t.t3.x;
    if (t.t3.y<miny)
      miny = t.t3.y;

    double maxx = t.t1.x;
    double maxy = t.t1.y;
    if (t.t2.x>maxx)
      maxx = t.t2.x;
    if (t.t2.y>maxy)
      maxy = t.t2.y;
    if (t.t3.x>maxx)
      maxx = t.t3.x;
    if (t.t3.y>maxy)
      maxy = t.t3.y;
    
    // Math.floor rather than a plain cast keeps negative coordinates in the cell below zero
    // instead of truncating toward it.
    int minx_i = (int)Math.floor(minx/grid_size);
    int miny_i = (int)Math.floor(miny/grid_size);
    int maxx_i = (int)Math.floor(maxx/grid_size);
    int maxy_i = (int)Math.floor(maxy/grid_size);

    for(int j=minx_i; j<=maxx_i; j++) {
      for(int k=miny_i; k<=maxy_i; k++) {
        String key = j+"/"+k;
        Vector v = (Vector)index.get(key);
        if (v==null) {
          v = new Vector(1);
          index.put(key, v);
        }
        v.add(tp);
      }
    }
  }
  
  private static void createIndex() {
    for(int i=0; i<grid.size(); i++) {
      TrianglePair tp = (TrianglePair)grid.elementAt(i);
      createIndexPages(index_src, tp.src, tp);
      createIndexPages(index_tgt, tp.tgt, tp);
    }
  }
  
  /**
   * Only SRS_CH_LV95 selects the LV95 index; every other srs value selects the LV03 index. An
   * unindexed cell yields an empty vector, so callers need no null check.
   */
  private static Vector filterTriangles(Point p, int srs) {
    int x_i = (int)Math.floor(p.x/grid_size);
    int y_i = (int)Math.floor(p.y/grid_size);
    String key = x_i+"/"+y_i;
    Vector filtered_triangles = null;
    
    if (srs==WMSServer.SRS_CH_LV95)
      filtered_triangles = (Vector)index_src.get(key);
    else
      filtered_triangles = (Vector)index_tgt.get(key);
    if (filtered_triangles==null)
      filtered_triangles = new Vector(0);
    Log.debug("filtered_triangles "+filtered_triangles.size());
    return filtered_triangles;
  }
  
  /**
   * Returns the first containing pair in index order, so for a point on a shared edge the order in
   * grid decides; null if none contains p.
   */
  private static TrianglePair findTrianglePair(Point p, int srs) {
    Vector tps = filterTriangles(p, srs);
    for(int i=0; i<tps.size(); i++) {
      TrianglePair pair = (TrianglePair)tps.elementAt(i);
      Triangle t = null;
      if (srs==WMSServer.SRS_CH_LV95)
        t = pair.src;
      else
        t = pair.tgt;
      if (pointInTriangle(p,t))
        return pair;
    }
    return null;
  }
  
  /**
   * Expects "TAG x y" separated by single spaces and reads fields 1 and 2.
   */
  private static Point readPoint(String buffer) {
    String[] values = buffer.split(" ");
    double x = Double.parseDouble(values[1]);
    double y = Double.parseDouble(values[2]);
    return new Point(x,y);
  }
  
  /**
   * Reads five lines: STPT with the first vertex, two LIPT lines with the others, a fourth LIPT
   * closing the ring (not parsed) and ELIN. Any unexpected tag returns null, which makes readGrid
   * give up.
   */
  private static Triangle readTriangle(FileInputStream f) {
    String buffer;
    
    buffer = TextFile.readln(f);
    if (!buffer.startsWith("STPT")) {
      Log.error("STPT expected");
      return null;
    }
    Point t1 = readPoint(buffer);

    buffer = TextFile.readln(f);
    if (!buffer.startsWith("LIPT")) {
      Log.error("LIPT expected");
      return null;
    }
    Point t2 = readPoint(buffer);

    buffer = TextFile.readln(f);
    if (!buffer.startsWith("LIPT")) {
      Log.error("LIPT expected");
      return null;
    }
    Point t3 = readPoint(buffer);
    
    buffer = TextFile.readln(f);
    if (!buffer.startsWith("LIPT"))
      return null;

    buffer = TextFile.readln(f);
    if (!buffer.startsWith("ELIN"))
      return null;

    return new Triangle(t1, t2, t3);
  }

  /**
   * Both files must share the same line layout: header lines are skipped until the LV03 file
   * reaches "TABL Surface_Geometry", with the LV95 file advanced in step. Each record is a header
   * line whose field 1 is the triangle name, followed by its triangle lines; the loop ends when
   * the LV95 file reaches ETAB. A name mismatch or bad triangle returns false.
   */
  private static boolean readGrid() {
    FileInputStream f_lv95 = TextFile.open(ConfigDB.getGridFile("LV95"));
    if (f_lv95==null) {
      Log.error("unable to find grid data for LV95");
      Log.message("not done.");
      return false;
    }
    FileInputStream f_lv03 = TextFile.open(ConfigDB.getGridFile("LV03"));
    if (f_lv03==null) {
      Log.error("unable to find grid data for LV03");
      Log.message("not done.");
      return false;
    }

    String buffer_lv95;
    String buffer_lv03;

    boolean found = false;
    do {
      buffer_lv03 = TextFile.readln(f_lv03);
      buffer_lv95 = TextFile.readln(f_lv95);
      if (buffer_lv03 == null)
        break;
      if (buffer_lv03.startsWith("TABL Surface_Geometry")) {
        found = true;
        break;
      }
    } while (true);

    if (!found) {
      Log.error("TABL Surface_Geometry not found");
      return false;
    }
    
    grid = new Vector(12000);
    
    do { // read triangle pairs
      
      buffer_lv95 = TextFile.readln(f_lv95);
      buffer_lv03 = TextFile.readln(f_lv03);

      // finished?
      if (buffer_lv95.startsWith("ETAB"))
        break;
      
      String[] values;
      
      values = buffer_lv95.split(" ");
      String name_lv95 = values[1];
      
      Triangle t1 = readTriangle(f_lv95);
      if (t1==null)
        return false;
      
      values = buffer_lv03.split(" ");
      String name_lv03 = values[1];
      
      Triangle t2 = readTriangle(f_lv03);
      if (t2==null)
        return false;

      if (!name_lv95.equals(name_lv03)) {
        Log.error("triangle name missmatch, "+name_lv95+"<>"+name_lv03);
        return false;
      }
      
      grid.add(new TrianglePair(name_lv95, t1, t2));
    } while (true);

    return true;
  }
  
  /**
   * Input LV95 subtracts 2000000/1000000, any other input adds them; srs_out is not consulted. For
   * example, (2600000, 1200000) in LV95 becomes (600000, 200000).
   */
  private static Point transformPointShift(Point p, int srs_in, int srs_out) {
    if (srs_in==WMSServer.SRS_CH_LV95)
      return new Point(p.x-2000000.0, p.y-1000000.0);
    else
      return new Point(p.x+2000000.0, p.y+1000000.0);
  }
  
  /**
   * P1 is the area of triangle (p, t2, t3) opposite t1, and likewise P2 and P3, so P1/PT, P2/PT
   * and P3/PT are p's barycentric weights. At vertex t1, P2 and P3 are 0 and the displacement is
   * exactly v1; at the centroid all three areas are equal and the displacement is the mean of v1,
   * v2 and v3.
   */
  private static Point transformPointGrid(Point p, int srs_in, int srs_out) {
    TrianglePair pair = findTrianglePair(p, srs_in);
    if (pair!=null) {
      Log.debug("fineltra: point "+p+" found in triangle "+pair.name);
    
      Triangle src = null;
      Triangle tgt = null;
      // For LV03 input the roles swap, so the same interpolation yields the inverse transform.
      if (srs_in==WMSServer.SRS_CH_LV95) {
        src = pair.src;
        tgt = pair.tgt;
      }
      else {
        src = pair.tgt;
        tgt = pair.src;
      }
      
      Point v1 = new Point(tgt.t1.x-src.t1.x, tgt.t1.y-src.t1.y);
      Point v2 = new Point(tgt.t2.x-src.t2.x, tgt.t2.y-src.t2.y);
      Point v3 = new Point(tgt.t3.x-src.t3.x, tgt.t3.y-src.t3.y);
    
      double P1 = Math.abs(0.5*(p.x*(src.t2.y-src.t3.y)+src.t2.x*(src.t3.y-p.y)+src.t3.x*(p.y-src.t2.y)));
      double P2 = Math.abs(0.5*(p.x*(src.t1.y-src.t3.y)+src.t1.x*(src.t3.y-p.y)+src.t3.x*(p.y-src.t1.y)));
      double P3 = Math.abs(0.5*(p.x*(src.t1.y-src.t2.y)+src.t1.x*(src.t2.y-p.y)+src.t2.x*(p.y-src.t1.y)));
      double PT = P1+P2+P3;

      double dx = (v1.x*P1+v2.x*P2+v3.x*P3)/PT;
      double dy = (v1.y*P1+v2.y*P2+v3.y*P3)/PT;
      
      return new Point(p.x+dx, p.y+dy);
    }
    else {
      Log.debug("fineltra: no triangle found for point "+p);
      return transformPointShift(p, srs_in, srs_out);
    }
  }
  
  /**
   * Equal systems return the same Point object. Only LV95/LV03 pairs are converted; any other code
   * is logged and p is returned unchanged.
   */
  public static Point transformPoint(Point p, int srs_in, int srs_out) {

    if (srs_in==srs_out)
      return p;
    
    if (srs_in==WMSServer.SRS_CH_LV95||srs_in==WMSServer.SRS_CH_LV03) {
      if (srs_out==WMSServer.SRS_CH_LV95||srs_out==WMSServer.SRS_CH_LV03) {
        if (grid!=null)
          return transformPointGrid(p, srs_in, srs_out);
        else
          return transformPointShift(p, srs_in, srs_out);
      }
      else
        Log.error("Fineltra: unsupported srs_out "+srs_out);
    }
    else
      Log.error("Fineltra: unsupported srs_in "+srs_in);
    return p; 
  }
  
  /**
   * The LOAD_GRID option of the module section defaults to "ON". Because of &&, readGrid runs only
   * when the option is ON, and the index is built only after a successful read. Otherwise grid is
   * reset to null so transforms fall back to the shift. Any exception ends the JVM with status 1.
   */
  public static void initialize() {
    try {
      Log.message("loading grid data ...");
      
      if (WMSServer.app.getOptionNVL(WMSServer.ModuleName, "LOAD_GRID", "ON").equals("ON")&&readGrid()) {
        Log.message("   "+grid.size()+" triangle pairs loaded.");
      
        Log.message("creating grid index ...");
        createIndex();
        Log.message("   index_src has "+index_src.size()+" pages.");
        Log.message("   index_tgt has "+index_tgt.size()+" pages.");
      }
      else {
        grid = null;
        Log.message("   not done.");
      }
    }
    catch(Exception e) {
      Log.error("Fineltra.initialize()", e);
      System.exit(1);
    }
  }
}
