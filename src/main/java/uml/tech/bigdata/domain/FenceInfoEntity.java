package uml.tech.bigdata.domain;

/**
 * A fence as stored in fence_info; same property names and types as PushFenceInfo, so
 * BeanUtils.copyProperties fills it.
 */
public class FenceInfoEntity {
    /**
     * Alarms store this as fence_id, and queued Redis changes send it as fenceId.
     */
    private Long id;

    /**
     * Vehicles and queued changes refer to a fence by this code; vehicle.fence_codes lists
     * several, comma-separated, e.g. "F12,F13".
     */
    private String fenceCode;

    private String fenceName;

    private String fenceVersion;

    /**
     * 1 circle, 2 polygon, 3 line.
     */
    private Integer fenceType;

    /**
     * 1 alarm on enter, 2 on leave, 3 on both.
     */
    private Integer fenceAlarmType;

    /**
     * A circle is "POINT (lon lat)#radius" in metres; polygons and lines are plain WKT.
     */
    private String wkt;

    /**
     * Coordinate system of wkt: 0 BD09, 1 GCJ-02, anything else or null WGS84; positions are
     * converted to it before the fence check.
     */
    private Integer coordinateSystem;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFenceCode() {
        return fenceCode;
    }

    public void setFenceCode(String fenceCode) {
        this.fenceCode = fenceCode;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public String getFenceVersion() {
        return fenceVersion;
    }

    public void setFenceVersion(String fenceVersion) {
        this.fenceVersion = fenceVersion;
    }

    public Integer getFenceType() {
        return fenceType;
    }

    public void setFenceType(Integer fenceType) {
        this.fenceType = fenceType;
    }

    public Integer getFenceAlarmType() {
        return fenceAlarmType;
    }

    public void setFenceAlarmType(Integer fenceAlarmType) {
        this.fenceAlarmType = fenceAlarmType;
    }

    public String getWkt() {
        return wkt;
    }

    /**
     * "POINT (116.4 39.9)#1000" is centre lon 116.4, lat 39.9, radius 1000 m: a point 990 m north
     * is inside, one 1012 m north outside.
     */
    public void setWkt(String wkt) {
        this.wkt = wkt;
    }

    public Integer getCoordinateSystem() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(Integer coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }
}
