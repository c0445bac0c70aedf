-- MariaDB schema of the fence job; bin/services.sh loads it.
CREATE TABLE IF NOT EXISTS fence_info (
    id               BIGINT       NOT NULL PRIMARY KEY,
    fence_code       VARCHAR(64)  NOT NULL UNIQUE,
    fence_name       VARCHAR(128),
    fence_version    VARCHAR(32),
    fence_type       INT          COMMENT '1 circle, 2 polygon, 3 line',
    fence_alarm_type INT          COMMENT '1 enter, 2 leave, 3 both',
    wkt              TEXT         COMMENT 'circle: POINT (lon lat)#radius in metres',
    coordinate_system INT         COMMENT 'of wkt: 0 BD09, 1 GCJ-02, other or NULL WGS84'
);

CREATE TABLE IF NOT EXISTS vehicle (
    id          BIGINT       NOT NULL PRIMARY KEY,
    did         VARCHAR(64)  NOT NULL UNIQUE,
    fence_codes VARCHAR(1024) COMMENT 'fence codes, comma separated'
);

CREATE TABLE IF NOT EXISTS fence_alarm (
    id                     BIGINT      NOT NULL PRIMARY KEY,
    fence_id               BIGINT,
    did                    VARCHAR(64),
    vehicle_id             BIGINT,
    last_alarm_lat         DOUBLE,
    last_alarm_lon         DOUBLE,
    last_alarm_happen_time DATETIME,
    last_alarm_type        INT         COMMENT '1 enter, 2 leave',
    KEY idx_did_fence (did, fence_id)
);
