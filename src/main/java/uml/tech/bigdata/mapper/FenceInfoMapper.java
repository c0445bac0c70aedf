/*
 * MyBatis read-only queries over fence and vehicle data, where single-row lookups return null when
 * nothing matches and fail when several rows match.
 */
package uml.tech.bigdata.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.domain.FenceInfoEntity;
import uml.tech.bigdata.domain.VehicleFences;

@Component
public interface FenceInfoMapper {
    List<FenceInfoEntity> selectAllFenceInfo();

    List<VehicleFences> selectVehicleFences();

    FenceInfoEntity selectFenceInfoByFenceCode(@Param("fenceCode") String fenceCode);

    Long selectVehicleIdByDid(@Param("did") String did);

    VehicleFences selectVehicleFencesByDid(@Param("did") String did);
}
