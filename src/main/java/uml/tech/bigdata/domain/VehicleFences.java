/*
 * Plain bean pairing one did with its fenceCodes, which are held as a single String rather than a
 * list.
 */
package uml.tech.bigdata.domain;

public class VehicleFences {
    private String did;
    private String fenceCodes;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getFenceCodes() {
        return fenceCodes;
    }

    public void setFenceCodes(String fenceCodes) {
        this.fenceCodes = fenceCodes;
    }
}
