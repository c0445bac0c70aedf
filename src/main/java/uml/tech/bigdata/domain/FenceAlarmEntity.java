/*
 * Holds one fence alarm: the fence and device it belongs to, the position and time of the alarm
 * and whether it was an enter or a leave. It has plain getters and setters only, so whatever
 * stores or pushes it decides its content.
 */
package uml.tech.bigdata.domain;

/**
 * One enter or leave alarm as stored in fence_alarm and pushed to the app.
 */
public class FenceAlarmEntity {
    private Long id;

    private Long fenceId;

    private String did;

    /**
     * The fields are boxed, so a column left unset stays null here. The test's seeded fence_alarm
     * row, for example, has no vehicle_id, lat or lon.
     */
    private Long vehicleId;

    private Double lastAlarmLat;

    private Double lastAlarmLon;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String lastAlarmHappenTime;

    /**
     * 1 enter, 2 leave.
     */
    private Integer lastAlarmType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFenceId() {
        return fenceId;
    }

    public void setFenceId(Long fenceId) {
        this.fenceId = fenceId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Double getLastAlarmLat() {
        return lastAlarmLat;
    }

    public void setLastAlarmLat(Double lastAlarmLat) {
        this.lastAlarmLat = lastAlarmLat;
    }

    public Double getLastAlarmLon() {
        return lastAlarmLon;
    }

    public void setLastAlarmLon(Double lastAlarmLon) {
        this.lastAlarmLon = lastAlarmLon;
    }

    public String getLastAlarmHappenTime() {
        return lastAlarmHappenTime;
    }

    public void setLastAlarmHappenTime(String lastAlarmHappenTime) {
        this.lastAlarmHappenTime = lastAlarmHappenTime;
    }

    public Integer getLastAlarmType() {
        return lastAlarmType;
    }

    public void setLastAlarmType(Integer lastAlarmType) {
        this.lastAlarmType = lastAlarmType;
    }
}
