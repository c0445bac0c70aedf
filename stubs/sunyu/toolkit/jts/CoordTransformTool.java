// Stand-in for the sunyu toolkit's CoordTransformTool, which no registry serves; hutool's CoordinateUtil does the work.
package sunyu.toolkit.jts;

import cn.hutool.core.util.CoordinateUtil;

public enum CoordTransformTool {
    INSTANCT;

    /**
     * WGS84 to Baidu BD09, returned as {lat, lon}.
     */
    public double[] wgs2BD09(double lat, double lon) {
        CoordinateUtil.Coordinate coordinate = CoordinateUtil.wgs84ToBd09(lon, lat);
        return new double[]{coordinate.getLat(), coordinate.getLng()};
    }

    /**
     * WGS84 to GCJ-02, returned as {lat, lon}.
     */
    public double[] wgs2GCJ(double lat, double lon) {
        CoordinateUtil.Coordinate coordinate = CoordinateUtil.wgs84ToGcj02(lon, lat);
        return new double[]{coordinate.getLat(), coordinate.getLng()};
    }
}
