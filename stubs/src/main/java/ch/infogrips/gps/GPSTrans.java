// Stand-in for the host's GPS library (not available from any registry): WGS84 to Swiss LV03
// (EPSG:21781), handed on to proj4j.
package ch.infogrips.gps;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class GPSTrans {

  private static CoordinateTransform wgs84ToLV03 = null;

  public static synchronized void init() {
    if (wgs84ToLV03!=null)
      return;
    CRSFactory crs = new CRSFactory();
    wgs84ToLV03 = new CoordinateTransformFactory().createTransform(
        crs.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"),
        crs.createFromParameters("LV03", "+proj=somerc +lat_0=46.95240555555556 +lon_0=7.439583333333333 +k_0=1"
            +" +x_0=600000 +y_0=200000 +ellps=bessel +towgs84=674.374,15.056,405.346,0,0,0,0 +units=m +no_defs"));
  }

  /**
   * mode 0, the only one the module uses: p in WGS84 (x latitude, y longitude, radians) to LV03
   * (x easting, y northing, metres).
   */
  public static GPSPoint transkoord(int mode, GPSPoint p) {
    ProjCoordinate lv03 = new ProjCoordinate();
    wgs84ToLV03.transform(new ProjCoordinate(Math.toDegrees(p.y), Math.toDegrees(p.x)), lv03);
    return new GPSPoint(lv03.x, lv03.y, p.height);
  }
}
