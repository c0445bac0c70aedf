/*
 * MyBatis mapper whose @Param names bind the statements' parameters, and whose batch insert
 * returns the count of affected rows.
 */
package uml.tech.bigdata.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.domain.FenceAlarmEntity;

@Component
public interface FenceAlarmMapper {

    int insertBatchIntoFenceAlarm(@Param("list") List<FenceAlarmEntity> list);

    Integer selectLastAlarmTypeByDid(@Param("did") String did,@Param("fenceId")Long fenceId);
}
