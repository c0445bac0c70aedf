// Stand-in for the sunyu toolkit's JtsTool, which no registry serves: the members StreamingApp calls.
package sunyu.toolkit.jts;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;

public enum JtsTool {
    INSTANCT;

    /**
     * Mean earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * A new reader each call: WKTReader is not thread safe.
     */
    public WKTReader getWktReader() {
        return new WKTReader();
    }

    /**
     * True when the great-circle distance of (lon x, lat y) from the centre is at most radius metres.
     */
    public boolean inCircle(double x, double y, double centerX, double centerY, double radius) {
        double lat1 = Math.toRadians(y);
        double lat2 = Math.toRadians(centerY);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(centerX - x) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)) <= radius;
    }

    /**
     * True when the geometry covers the point, its boundary included.
     */
    public boolean inGeometry(Point point, Geometry geometry) {
        return geometry.covers(point);
    }
}
