// Stand-in for the host's GPS library (not available from any registry).
package ch.infogrips.gps;

public class GPSPoint {

  /**
   * As GPSTrans takes them: WGS84 latitude in x and longitude in y, in radians; as it answers
   * them: LV03 easting in x and northing in y.
   */
  public double x;
  public double y;
  public double height;

  public GPSPoint(double x, double y, double height) {
    this.x = x;
    this.y = y;
    this.height = height;
  }
}
