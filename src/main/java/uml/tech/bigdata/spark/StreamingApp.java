/*
 * Runs a Spark Streaming job that checks vehicle positions from Kafka against geographic fences
 * and raises alarms when a device crosses a fence boundary. Each batch starts by applying fence
 * change events, drained from a Redis list, to broadcast copies of two maps: fence definitions and
 * device-to-fence bindings. Both maps are first loaded from the database at startup. Valid
 * realtime messages are grouped by device, sorted by time, and tested point by point against each
 * bound fence; entry or exit transitions are batch-inserted through the alarm mapper and published
 * to Kafka. Consumer offsets are written back only after all partitions of the batch have
 * finished.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import kafka.common.TopicAndPartition;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.springframework.beans.BeanUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

import scala.Tuple2;

import sunyu.toolkit.jts.CoordTransformTool;
import sunyu.toolkit.jts.JtsTool;
import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.domain.AppMessageResult;
import uml.tech.bigdata.domain.FenceAlarmEntity;
import uml.tech.bigdata.domain.FenceInfoEntity;
import uml.tech.bigdata.domain.PushFenceInfo;
import uml.tech.bigdata.domain.VehicleFences;
import uml.tech.bigdata.mapper.FenceAlarmMapper;
import uml.tech.bigdata.mapper.FenceInfoMapper;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;
import uml.tech.bigdata.util.Constants;

public class StreamingApp {

    /**
     *  地理围栏图形类型: 1:圆 2:多边形 3:线
     */
    static final Integer P0 = 0;
    /**
     * Besides fence shape, these constants are also compared against the coordinate system code (0
     * Baidu, 1 GCJ, anything else plain WGS84) and against the notify type (1 entry, 2 exit, 3
     * both).
     */
    static final Integer P1 = 1;
    static final Integer P2 = 2;
    static final Integer P3 = 3;

    /**
     * Supplies every connection setting used below: kafka, zookeeper, kafka.topics,
     * kafka.group.id, config.url, cache.core and redis.cluster.nodes.
     */
    static Props props = new Props("application.properties");

    /**
     * Static fields initialise in textual order, so this context must come before the mappers that
     * are fetched from it.
     */
    private static final ClassPathXmlApplicationContext applicationContext = new ClassPathXmlApplicationContext("classpath*:spring-*.xml");

    private static final FenceAlarmMapper alarmMapper = applicationContext.getBean(FenceAlarmMapper.class);

    static final KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));

    private static final FenceInfoMapper fenceInfoMapper = applicationContext.getBean(FenceInfoMapper.class);

    /**
     * kafka.topics is a comma-separated list; this tool supplies the start offsets and stores the
     * offsets reached after each batch.
     */
    static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"),
            props.getStr("kafka"), Arrays.asList(props.getStr("kafka.topics").split(",")),
            props.getStr("kafka.group.id"));

    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));

    /**
     * Redis cluster client whose list holds the fence change events drained at the start of every
     * batch.
     */
    private static final StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("redis.cluster.nodes"));

    static final CoordTransformTool coordTransformTool = CoordTransformTool.INSTANCT;

    static final JtsTool jtsTool = JtsTool.INSTANCT;

    public static void main(String[] args) throws InterruptedException {

        SparkConf sparkConf = new SparkConf();

        // With no arguments the job runs locally on all cores, using the values from argsForTest
        // and a per-partition rate cap of 3000.
        if (args == null || args.length == 0) {

            args = argsForTest();

            sparkConf.setAppName("local test");
            sparkConf.setMaster("local[*]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "3000");

        } else if (args.length != 3) {

            StaticLog.error("请输入正确参数：<durations> <numPartitions>");

            System.exit(1);
        }

        // Arguments are batch interval in milliseconds, partition count for reduceByKey, and
        // start-offset mode; "5000" gives five-second batches.
        long durations = Long.parseLong(args[0]);
        final int finalNumPartitions = Integer.parseInt(args[1]);
        String flag = args[2];

        // The group's committed offsets are the default; "first" switches to earliest and "last"
        // to latest, and any other flag keeps the committed ones.
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();

        if (flag.equals("first")) {

            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        }

        if (flag.equals("last")) {

            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        }

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf,  Durations.milliseconds(durations));

        // Only the brokers and group id are passed, because the explicit consumerOffsets map
        // decides where each partition starts.
        Map<String, String> kafkaParams = new HashMap<>();

        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));

        Map<String, String> fenceInfoMap = new HashMap<>();
        Map<String, List<String>> vehicleFencesMap = new HashMap<>();

        JavaSparkContext sparkContext = jsc.sparkContext();

        // Both maps must be filled before they are broadcast, since a broadcast holds the value it
        // was given at creation.
        initFenceAndVehicle(fenceInfoMap, vehicleFencesMap);

        // The AtomicReference holders let the foreachRDD lambda replace the broadcasts each batch,
        // because the lambda can only capture effectively final locals.
        AtomicReference<Broadcast<Map<String, String>>> fenceInfoBroadCast = new AtomicReference<>(sparkContext.broadcast(fenceInfoMap));
        AtomicReference<Broadcast<Map<String, List<String>>>> vehicleFencesMapBroadCast = new AtomicReference<>(sparkContext.broadcast(vehicleFencesMap));

        // The record handler keeps the topic and message body and drops the Kafka key.
        JavaInputDStream<Tuple2<String, String>> messages = KafkaUtils.createDirectStream(
                jsc,
                String.class,
                String.class,
                StringDecoder.class,
                StringDecoder.class,
                (Class<Tuple2<String, String>>) (Class<?>) Tuple2.class,
                kafkaParams,
                consumerOffsets,
                messageAndMetadata -> new Tuple2<>(messageAndMetadata.topic(), messageAndMetadata.message()));

        // The body runs on the driver once per batch; the broadcast refresh happens first so this
        // batch's partitions see the newest fence data.
        messages.foreachRDD(rdd -> {

            JavaSparkContext sc = JavaSparkContext.fromSparkContext(rdd.context());

            Tuple2<Broadcast<Map<String, String>>, Broadcast<Map<String, List<String>>>>
                    tuple2 = updateBroadcastFromRedis(sc, fenceInfoBroadCast.get(), vehicleFencesMapBroadCast.get());

            fenceInfoBroadCast.set(tuple2._1);
            vehicleFencesMapBroadCast.set(tuple2._2);

            // A message passes only if it parses to a non-empty map with params3 equal to
            // REALTIME, non-blank TIME and 3014, and numeric non-zero 2602 and 2603; for example,
            // 2602 of "0" is dropped.
            rdd.filter(v -> {

                String kafkaMessage = v._2;

                Map<String, String> info = protocolSdk.parseProtocolString(kafkaMessage);

                return MapUtil.isNotEmpty(info)
                        && "REALTIME".equals(info.get("params3"))
                        && StrUtil.isNotBlank(info.get("TIME"))
                        && StrUtil.isNotBlank(info.get("3014"))
                        && NumberUtil.isNumber(info.get("2602"))
                        && NumberUtil.parseNumber(info.get("2602")).floatValue() != 0.0f
                        && NumberUtil.isNumber(info.get("2603"))
                        && NumberUtil.parseNumber(info.get("2603")).floatValue() != 0.0f;

            }).mapToPair(v -> {

                String kafkaMessage = v._2;

                Map<String, String> info = protocolSdk.parseProtocolString(kafkaMessage);

                // Each message is wrapped in a one-element array so reduceByKey can concatenate
                // arrays.
                return new Tuple2<>(info.get("did"), new String[]{kafkaMessage});

            }).reduceByKey((v1, v2)
                    -> ArrayUtil.addAll(new String[][]{v1, v2}), finalNumPartitions)
              .foreachPartition(iterator -> {

                  // The partition id serves as the Snowflake worker id with datacenter 1, so
                  // partitions running at the same time generate different alarm ids.
                  int partitionId = TaskContext.get().partitionId();

                  Snowflake snowflake = IdUtil.getSnowflake(1, partitionId);

                  Map<String, String> fenceMap = fenceInfoBroadCast.get().value();

                  Map<String, List<String>> vehicleMap = vehicleFencesMapBroadCast.get().value();

                  // Alarms from every device in this partition are gathered here and written with
                  // one batch insert once the iterator is exhausted.
                  List<FenceAlarmEntity> alarmList = new ArrayList<>();

                  iterator.forEachRemaining(tp2 -> {

                      String did = tp2._1;

                      List<String> vehicleFence = vehicleMap.get(did);

                      // Devices with no binding entry, or with an empty list after unbinding, are
                      // skipped entirely.
                      if (CollUtil.isNotEmpty(vehicleFence)) {

                          List<Map<String, String>> datas = new ArrayList<>();

                          for (String kafkaMessage : tp2._2) {

                              datas.add(protocolSdk.parseProtocolString(kafkaMessage));
                          }

                          // Points must be in time order because lastStatus is carried from one
                          // point to the next; 3014 is compared as a string, so order follows the
                          // text of the timestamps.
                          datas.sort(Comparator.comparing(o -> o.get("3014")));

                          WKTReader wktReader = jtsTool.getWktReader();

                          for (String fenceCode : vehicleFence) {

                              // Fence definitions are stored as JSON strings and are deserialised
                              // again for every device and fence pair.
                              FenceInfoEntity fenceInfo = JSONUtil.toBean(fenceMap.get(fenceCode), FenceInfoEntity.class);

                              String wkt = fenceInfo.getWkt();
                              Integer fenceType = fenceInfo.getFenceType();
                              Integer notifyType = fenceInfo.getFenceAlarmType();
                              Integer coordinateSystem = fenceInfo.getCoordinateSystem();

                              // The last stored alarm type for this device and fence (1 entered, 2
                              // left, null for none) seeds lastStatus; the loop then updates it in
                              // memory so only transitions raise alarms.
                              Integer lastStatus = alarmMapper.selectLastAlarmTypeByDid(did, fenceInfo.getId());
                              //负责程序数据预热,填充第一次判断时lastStatus的初始值

                              for (Map<String, String> data : datas) {

                                  try {
                                      // 2602 is read as longitude and 2603 as latitude; the
                                      // transform tools take and return latitude first, so
                                      // latLon[0] is latitude and latLon[1] is longitude.
                                      double lon = NumberUtil.parseNumber(data.get("2602")).doubleValue();
                                      double lat = NumberUtil.parseNumber(data.get("2603")).doubleValue();
                                      double[] latLon;
                                      // The WGS84 position is converted to the fence's coordinate
                                      // system so it is compared in the same frame as the fence
                                      // geometry.
                                      if (P0.equals(coordinateSystem)) {
                                          latLon = coordTransformTool.wgs2BD09(lat, lon); //百度坐标
                                      } else if (P1.equals(coordinateSystem)) {
                                          latLon = coordTransformTool.wgs2GCJ(lat, lon); //国测局坐标
                                      } else {
                                          latLon = new double[]{lat, lon}; //WGS84
                                      }

                                      //报警状态为进入:1 离开:2
                                      boolean inFence = false;

                                      //圆形围栏
                                      if (P1.equals(fenceType)) {

                                          // A circle is stored as "POINT (x y)#radius", e.g.
                                          // "POINT (116.4 39.9)#500" gives centre 116.4, 39.9 and
                                          // radius 500; any other split length leaves inFence
                                          // false.
                                          String[] lonLatR = wkt.split("\\#");

                                          if (lonLatR.length == 2) {

                                              Point readPoint = (Point) wktReader.read(lonLatR[0]); //圆
                                              inFence = jtsTool.inCircle(latLon[1], latLon[0],
                                                      readPoint.getX(), readPoint.getY(), Double.parseDouble(lonLatR[1]));
                                          }

                                      } else if (P2.equals(fenceType)) { //多边形

                                          // The point is built as WKT with longitude as X and
                                          // latitude as Y, the same axis order as the circle
                                          // centre above.
                                          Point readPoint = (Point) wktReader.read("POINT (" + latLon[1] + " " + latLon[0] + ")");

                                          Geometry geometry = wktReader.read(wkt);

                                          inFence = jtsTool.inGeometry(readPoint, geometry);

                                      } else if (P3.equals(fenceType)) { //线

                                          // Parse errors for line fences are logged here and leave
                                          // inFence false, so the point counts as outside; polygon
                                          // errors instead reach the outer catch.
                                          try {

                                              Point readPoint = (Point) wktReader.read("POINT (" + latLon[1] + " " + latLon[0] + ")");

                                              Geometry geometry = wktReader.read(wkt);

                                              inFence = jtsTool.inGeometry(readPoint, geometry);

                                          } catch (ParseException e) {

                                              StaticLog.error(e);
                                          }
                                      }

                                      boolean needNotify = false; //是否发送消息

                                      // Entering raises an alarm when the notify type is 1 or 3
                                      // and the previous state was none or left; e.g. lastStatus 2
                                      // and an inside point with type 1 alarm and set lastStatus
                                      // to 1, so the next inside point does not alarm.
                                      if (inFence) { //进入

                                          if ((P1.equals(notifyType) || P3.equals(notifyType))
                                                  && (lastStatus == null || 2 == lastStatus)) {

                                              needNotify = true; //需要报警
                                          }

                                          lastStatus = 1;

                                      } else { //离开

                                          // Leaving works the same way; a null previous state also
                                          // counts as a change, so a device with no history alarms
                                          // on its first outside point when the notify type is 2
                                          // or 3.
                                          if ((P2.equals(notifyType) || P3.equals(notifyType))
                                                  && (lastStatus == null || 1 == lastStatus)) {

                                              needNotify = true; //需要报警
                                          }

                                          lastStatus = 2;
                                      }

                                      if (needNotify) {

                                          FenceAlarmEntity fenceAlarm = new FenceAlarmEntity();
                                          // The id comes from this partition's Snowflake.
                                          fenceAlarm.setId(snowflake.nextId());
                                          fenceAlarm.setFenceId(fenceInfo.getId());
                                          fenceAlarm.setDid(did);

                                          // The vehicle id is looked up for each alarm and stays
                                          // unset when the device has none.
                                          Long vehicleId = fenceInfoMapper.selectVehicleIdByDid(did);
                                          if (vehicleId != null) fenceAlarm.setVehicleId(vehicleId);
                                          fenceAlarm.setLastAlarmLat(latLon[0]);
                                          fenceAlarm.setLastAlarmLon(latLon[1]);
                                          // 3014 is parsed by Hutool's date parser and stored as
                                          // yyyy-MM-dd HH:mm:ss.
                                          fenceAlarm.setLastAlarmHappenTime(DateUtil.parse(data.get("3014")).toString("yyyy-MM-dd HH:mm:ss"));
                                          fenceAlarm.setLastAlarmType(inFence ? 1 : 2);

                                          alarmList.add(fenceAlarm);

                                          AppMessageResult<FenceAlarmEntity> result = new AppMessageResult<>();
                                          result.setData(fenceAlarm);
                                          result.setType("fence");

                                          String sendMessage = JSONUtil.toJsonStr(result);

                                          // The notification is the alarm wrapped with type
                                          // "fence" as JSON, sent to the APP_NOTIFY topic with the
                                          // device id as key.
                                          sendMsg(Constants.APP_NOTIFY, did, sendMessage);
                                      }

                                  } catch (Exception e) {

                                      // A failure on one point is logged with the device's parsed
                                      // data and the fence, and the loop continues; lastStatus is
                                      // not updated for that point.
                                      StaticLog.error("异常信息:{}\n数据信息:{}\n,围栏信息:{}", e.getMessage(), datas, fenceInfo);
                                  }
                              }
                          }
                      }
                  });

                  // The insert is skipped when the partition produced no alarms.
                  if (CollUtil.isNotEmpty(alarmList)) {

                      alarmMapper.insertBatchIntoFenceAlarm(alarmList);
                  }
              });

            // Offsets are written only after foreachPartition has returned, so a crash before this
            // line makes the batch run again from the earlier offsets.
            for (OffsetRange offsetRange : ((HasOffsetRanges) rdd.rdd()).offsetRanges()) {

                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });

        jsc.start();
        jsc.awaitTermination();
        jsc.stop();
    }

    /**
     * Copies the previous broadcast maps, applies every event already in the Redis list, then
     * unpersists the old broadcasts and returns fresh ones built from the updated maps.
     */
    private static Tuple2<Broadcast<Map<String, String>>, Broadcast<Map<String, List<String>>>> updateBroadcastFromRedis(JavaSparkContext sc,
                                                       Broadcast<Map<String, String>> fenceInfoBroadCast,
                                                       Broadcast<Map<String, List<String>>> vehicleFencesMapBroadCast) {
        //同步redis中的改变
        Map<String, String> fenceInfoMap = MapUtil.newHashMap();
        // putAll copies only the entries, so the per-device lists in the new map are the same
        // objects as in the previous value.
        fenceInfoMap.putAll(fenceInfoBroadCast.value());

        Map<String, List<String>> vehicleFencesMap = MapUtil.newHashMap();
        vehicleFencesMap.putAll(vehicleFencesMapBroadCast.value());

        ListOperations<String, String>  opsForList = cluster.opsForList();

        // The list size is read once, so the loop pops exactly that many events and anything
        // pushed later waits for the next batch.
        Long size = opsForList.size(Constants.REDIS_CNNRIV_FENCE);

        while (size > 0) {

            String fence = opsForList.leftPop(Constants.REDIS_CNNRIV_FENCE);

            PushFenceInfo pushFenceInfo = JSONUtil.toBean(fence, PushFenceInfo.class);

            //围栏基本信息
            FenceInfoEntity fenceInfo = new FenceInfoEntity();
            BeanUtils.copyProperties(pushFenceInfo, fenceInfo);
            fenceInfo.setId(pushFenceInfo.getFenceId());

            String fenceCode = pushFenceInfo.getFenceCode();

            // Operator types are 1 add or update a fence, 2 set the fence's bound devices, 3
            // delete a fence, and 4 unbind devices.
            switch (pushFenceInfo.getOperatorType()) {

                case 1:
                    //新增围栏

                    fenceInfoMap.put(fenceCode, JSONUtil.toJsonStr(fenceInfo));
                    break;

                // dids is the full set of bound devices: new devices get a list holding the fence,
                // listed devices gain it, and every other device loses it; e.g. with F on A and B,
                // dids [B, C] leaves A without F, B unchanged and C with [F].
                case 2:
                    //绑定车辆
                    List<String> dids = pushFenceInfo.getDids();
                    //有新增车辆
                    for (String did : dids) {
                        if (!vehicleFencesMap.containsKey(did)) {
                            vehicleFencesMap.put(did, CollUtil.newArrayList(fenceCode));
                        }
                    }

                    //已有车 包含该围栏
                    vehicleFencesMap.forEach((k, v) -> {

                        if (dids.contains(k)) {
                            if (!v.contains(fenceCode)) {
                                v.add(fenceCode);
                            }
                        } else {
                            v.remove(fenceCode);
                        }
                    });

                    break;

                case 3:
                    //删除围栏
                    fenceInfoMap.remove(fenceCode);

                    break;

                case 4:
                    //解除绑定车辆

                    List<String> unbindDids = pushFenceInfo.getDids();
                    // Unbinding removes the fence only from the listed devices; a device whose
                    // list becomes empty is skipped by the batch loop.
                    vehicleFencesMap.forEach((k, v) -> {

                        if (unbindDids.contains(k)) {
                            v.remove(fenceCode);
                        }
                    });

                    break;
                // Unknown operator types are still popped and counted, so they are consumed
                // without effect.
                default:

            }

            size--;
        }

        // New broadcasts are created every batch, even when no events were applied.
        if (fenceInfoBroadCast != null) {
            fenceInfoBroadCast.unpersist();
            fenceInfoBroadCast = sc.broadcast(fenceInfoMap);
        }

        if (vehicleFencesMapBroadCast != null) {
            vehicleFencesMapBroadCast.unpersist();
            vehicleFencesMapBroadCast = sc.broadcast(vehicleFencesMap);
        }

        return new Tuple2<>(fenceInfoBroadCast, vehicleFencesMapBroadCast);
    }

    /**
     * Sends asynchronously through the shared producer with the device id as the record key.
     */
    private static void sendMsg(String topic, String did, String msg) {

        kafkaProducerTool.send(topic, did, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {

            }
        });
    }

    /**
     * Local defaults: 5000 ms batches, 18 reduce partitions, starting from the latest offsets.
     */
    private static String[] argsForTest() {

        String durations = "5000";
        String numPartitions = "18";
        String flag = "last";

        return new String[]{durations, numPartitions, flag};
    }

    /**
     * Applies one change message by reloading from the database and editing the broadcast values
     * in place: type 1 reloads the fence by code, type 2 reloads each device's bindings, and type
     * 3 drops the fence and removes it from the listed devices.
     */
    private static void updateFenceInfoMap(String message, Broadcast<ConcurrentMap<String, String>> fenceInfoBroadCast,
                                           Broadcast<ConcurrentMap<String, List<String>>> vehicleFencesMapBroadCast) {

        PushFenceInfo fenceInfo = JSONUtil.toBean(message, PushFenceInfo.class);

        Map<String, String> fenceInfoMap = fenceInfoBroadCast.value();
        Map<String, List<String>> vehicleFencesMap = vehicleFencesMapBroadCast.value();

        Integer type = fenceInfo.getOperatorType();
        String fenceCode = fenceInfo.getFenceCode();
        List<String> dids = fenceInfo.getDids();

        if (type.equals(1)) {
            //新增或更新围栏信息

            FenceInfoEntity fenceInfoEntity = fenceInfoMapper.selectFenceInfoByFenceCode(fenceCode);
            // A fence that no longer exists in the database is removed instead of stored.
            if (fenceInfoEntity == null) {
                fenceInfoMap.remove(fenceCode);
            } else {
                fenceInfoMap.put(fenceCode, JSONUtil.toJsonStr(fenceInfoEntity));
            }

        } else if (type.equals(2)) {
            //更新车辆规则
            dids.forEach(did -> {

                VehicleFences vehicleFences = fenceInfoMapper.selectVehicleFencesByDid(did);
                if (vehicleFences == null) {
                    vehicleFencesMap.remove(did);
                } else {
                    // Fence codes come from a comma-separated column, so "A,B" becomes the list
                    // [A, B].
                    vehicleFencesMap.put(did, CollUtil.newArrayList(vehicleFences.getFenceCodes().split(",")));
                }

            });

        } else if (type.equals(3)) {
            //删除围栏，围栏车辆关系完全消失 分别将围栏信息表，车辆信息表中围栏id移除
            fenceInfoMap.remove(fenceCode);
            dids.forEach(did -> vehicleFencesMap.get(did).remove(fenceCode));
        }
    }

    /**
     * Fills the given maps: fence JSON keyed by fence code, and device ids mapped to lists split
     * from comma-separated codes; a later row with the same key replaces an earlier one.
     */
    private static void initFenceAndVehicle(Map<String, String> fenceInfoMap, Map<String, List<String>> vehicleFencesMap) {
        List<FenceInfoEntity> fenceInfoList = fenceInfoMapper.selectAllFenceInfo();
        fenceInfoList.forEach(fenceInfo -> {
            fenceInfoMap.put(fenceInfo.getFenceCode(), JSONUtil.toJsonStr(fenceInfo));
        });

        List<VehicleFences> vehicleFences = fenceInfoMapper.selectVehicleFences();
        vehicleFences.forEach(vehicleFence -> {
            vehicleFencesMap.put(vehicleFence.getDid(), CollUtil.newArrayList(vehicleFence.getFenceCodes().split(",")));
        });

    }

}
