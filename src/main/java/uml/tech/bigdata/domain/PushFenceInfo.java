/*
 * Serializable bean that carries one fence's id, code, name, version, type codes, shape text and
 * coordinate-system code, together with the dids it applies to and an operator type. Every field
 * is a boxed type or a reference, so any value left unset reads back as null.
 */
package uml.tech.bigdata.domain;

import java.io.Serializable;
import java.util.List;

public class PushFenceInfo implements Serializable {
    private Long fenceId;

    private String fenceCode;
    /**
     * getDids returns the stored list itself and setDids keeps the caller's reference, so later
     * changes to that list show through this object.
     */
    private List<String> dids;
    /**
     * operatorType is stored as given, and no range of values is checked.
     */
    private Integer operatorType;


    private String fenceName;

    private String fenceVersion;

    private Integer fenceType;

    private Integer fenceAlarmType;

    /**
     * wkt is kept as plain text, and nothing here parses or checks it.
     */
    private String wkt;

    private Integer coordinateSystem;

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

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }

    public Integer getCoordinateSystem() {
        return coordinateSystem;
    }

    public void setCoordinateSystem(Integer coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    public Integer getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(Integer operatorType) {
        this.operatorType = operatorType;
    }

    public Long getFenceId() {
        return fenceId;
    }

    public void setFenceId(Long fenceId) {
        this.fenceId = fenceId;
    }

    public String getFenceCode() {
        return fenceCode;
    }

    public void setFenceCode(String fenceCode) {
        this.fenceCode = fenceCode;
    }

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
