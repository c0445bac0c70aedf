/*
 * Runs the streaming app end to end in a daemon thread against live database, Kafka, ZooKeeper and
 * Redis services. startApp inserts fences, vehicles bound to them by fence code, and one seeded
 * alarm. It then writes the group's offset before the app starts. Each test sends position
 * messages and waits until the app's offset in ZooKeeper passes them. It then reads the
 * fence_alarm rows, and in one case the pushed message. Every did carries the RUN prefix, and
 * every id comes from one counter, so rows from earlier runs never match.
 */
package uml.tech.bigdata.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kafka.api.FetchRequestBuilder;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

import uml.tech.bigdata.util.Constants;

/**
 * Runs StreamingApp.main against the services of bin/services.sh: fences and vehicles in the
 * database, positions on the Kafka topic, fence changes on the Redis list; reads the alarms it
 * stores, the messages it pushes and the offsets it commits.
 */
public class StreamingAppTest {
    static final Props props = new Props("application.properties");
    /**
     * The prefix makes this run's dids differ from any earlier run's, so alarms() sees only rows
     * written now.
     */
    static final String RUN = "T" + System.currentTimeMillis();
    static final String TOPIC = props.getStr("kafka.topics").split(",")[0];
    /**
     * Shared id source for fences, vehicles and alarms. It starts at the current milliseconds
     * times 1000, so a start at t ms hands out t*1000+1 first.
     */
    static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);

    /**
     * The circle is 1000 m round longitude 116.4, latitude 39.9, in the "POINT (lon lat)#radius"
     * form.
     */
    static final String CIRCLE = "POINT (116.4 39.9)#1000";
    /** 990 m and 1012 m north of the circle's centre. */
    static final double IN = 39.9089, OUT = 39.9091;
    /** 100 m circles round (116.4, 39.9) converted to BD09 and to GCJ-02; it is over 500 m from either. */
    static final String BD09_CIRCLE = "POINT (116.41263 39.90773)#100", GCJ_CIRCLE = "POINT (116.40624 39.9014)#100";

    static Connection db;
    static KafkaProducer<String, String> producer;
    static ZkClient zkClient;
    /**
     * Ids of the fences made in startApp; the tests compare alarm rows against them.
     */
    static long enterOnly, leaveOnly, enterAndLeave, square, line, bd09;

    /**
     * Runs once, before any test. All database rows, the "first" position and its offset must
     * exist before StreamingApp.main starts, because the app reads them at start.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        db = DriverManager.getConnection(props.getStr("jdbc.url"), props.getStr("jdbc.username"), props.getStr("jdbc.password"));
        Properties config = new Properties();
        config.put("bootstrap.servers", props.getStr("kafka"));
        config.put("linger.ms", "200"); // the positions of one send() reach the log, and so a batch, together
        producer = new KafkaProducer<>(config, new StringSerializer(), new StringSerializer());
        // The string serializer keeps offsets as plain decimal text, which committed() parses.
        zkClient = new ZkClient(props.getStr("zookeeper"), 10000, 10000, ZKStringSerializer$.MODULE$);

        // fence(type, alarmType, wkt): type 1 circle, 2 polygon, 3 line; alarmType 1 enter, 2
        // leave, 3 both.
        enterOnly = fence(1, 1, CIRCLE);
        leaveOnly = fence(1, 2, CIRCLE);
        enterAndLeave = fence(1, 3, CIRCLE);
        square = fence(2, 1, "POLYGON ((116 39, 117 39, 117 40, 116 40, 116 39))");
        line = fence(3, 1, "LINESTRING (116 39.9, 117 39.9)");
        bd09 = fence(1, 1, BD09_CIRCLE);
        // fence() leaves coordinate_system unset, so only this fence is switched to 0 (BD09).
        update("update fence_info set coordinate_system = 0 where id = ?", bd09);
        // Each name gets its own did bound to enterOnly alone, so one test's alarms never show in
        // another's.
        for (String name : Arrays.asList("first", "output", "seeded", "circleIn", "circleOut", "order", "dropped")) {
            vehicle(name, enterOnly);
        }
        vehicle("two", enterOnly, square);
        vehicle("types", enterOnly, leaveOnly, enterAndLeave);
        vehicle("polygon", square);
        vehicle("line", line);
        vehicle("coordinates", bd09);
        // The seeded enter alarm on enterOnly is what lets
        // notifyTypeAndLastAlarmDecideWhichTransitionsAlarm expect that an inside position adds no
        // second row for "seeded".
        update("insert into fence_alarm (id, fence_id, did, last_alarm_happen_time, last_alarm_type) values (?, ?, ?, ?, 1)",
                ids.incrementAndGet(), enterOnly, did("seeded"), "2026-12-12 07:00:00");

        // The group has already committed past this position: only "first" reads it again.
        long firstEnd = sendOnly(position("first", 0, 116.4, IN));
        // The path holds the offset just after the "first" position, as if the group had already
        // read it.
        ZkUtils.updatePersistentPath(zkClient, offsetPath(TOPIC, 0), String.valueOf(firstEnd));
        // The Spark settings go in as system properties before main runs, where the Spark
        // configuration picks up spark.* properties. local[2] runs two local threads.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", "StreamingAppTest");
        System.setProperty("spark.driver.host", "127.0.0.1");
        Thread app = new Thread(() -> {
            try {
                // The arguments are durations, numPartitions and the "first" flag, matching the
                // usage text checked in wrongArgumentCountLogsAndExitsWithOne.
                StreamingApp.main(new String[]{"1000", "2", "first"});
            } catch (InterruptedException ignored) {
            }
        });
        // A daemon thread lets the JVM end when the tests finish, even though the streaming app
        // keeps running.
        app.setDaemon(true);
        app.start();
    }

    @Test
    public void wrongArgumentCountLogsAndExitsWithOne() throws Exception {
        File log = new File("target/wrong-arguments.log");
        // Only two arguments are given, in a separate JVM with the same classpath, so the app's
        // exit code can be read without ending the test JVM.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), StreamingApp.class.getName(), "1000", "2")
                .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("<durations> <numPartitions>"));
    }

    @Test
    public void firstFlagReadsPositionsSentBeforeStart() throws Exception {
        // The position at second 0, sent before start, is read because of "first" and raises the
        // enter. This inside position at second 1 raises nothing more, so one row at second 0 is
        // expected.
        send(position("first", 1, 116.4, IN));
        assertEquals(Arrays.asList(enterOnly + "/1/0"), alarms("first"));
    }

    @Test
    public void fencesBoundInDatabaseAtStartRaiseAlarms() throws Exception {
        // The point is inside both the circle and the square. That gives two enter rows at the
        // same second, ordered by fence id, and enterOnly was created first.
        send(position("two", 0, 116.4, IN));
        assertEquals(Arrays.asList(enterOnly + "/1/0", square + "/1/0"), alarms("two"));
    }

    @Test
    public void fenceChangesFromRedisApplyToTheNextBatch() throws Exception {
        long fenceId = ids.incrementAndGet();
        String code = "F" + fenceId;
        // The first change defines a fence that alarms on both enter and leave. The second binds
        // the did to it, and both are queued before the position is sent.
        push(change(1, code).set("fenceId", fenceId).set("fenceType", 1).set("fenceAlarmType", 3).set("wkt", CIRCLE),
                change(2, code).set("dids", Arrays.asList(did("redis"))));
        send(position("redis", 0, 116.4, IN));
        assertEquals(Arrays.asList(fenceId + "/1/0"), alarms("redis"));

        // After change 4, leaving at second 1 must add no leave row. Nor must leaving at second 2
        // once changes 2 and 3 are pushed, so the list stays the single enter.
        push(change(4, code).set("dids", Arrays.asList(did("redis"))));
        send(position("redis", 1, 116.4, OUT));
        push(change(2, code).set("dids", Arrays.asList(did("redis"))), change(3, code));
        send(position("redis", 2, 116.4, OUT));
        assertEquals(Arrays.asList(fenceId + "/1/0"), alarms("redis"));
    }

    @Test
    public void enterAlarmIsStoredAndPushedToTheApp() throws Exception {
        // Outside at second 0 and inside at second 1 give one enter row, with the second-1
        // position's lat and lon and the vehicle row's id.
        send(position("output", 0, 116.4, OUT), position("output", 1, 116.4, IN));
        List<String> rows = query("select id, vehicle_id, last_alarm_lat, last_alarm_lon, last_alarm_happen_time, last_alarm_type"
                + " from fence_alarm where did = ?", did("output"));
        assertEquals(1, rows.size());
        // The row is split on its first space, separating the alarm id from the rest of the
        // columns.
        String[] row = rows.get(0).split(" ", 2);
        assertEquals(query("select id from vehicle where did = ?", did("output")).get(0) + " 39.9089 116.4 2026-12-12 08:00:01 1", row[1]);

        // The message keyed by the did must carry type "fence" and the same alarm id and did as
        // the stored row.
        JSONObject message = JSONUtil.parseObj(awaitNotify(did("output")));
        assertEquals("fence", message.getStr("type"));
        assertEquals(row[0], message.getJSONObject("data").getStr("id"));
        assertEquals(did("output"), message.getJSONObject("data").getStr("did"));
    }

    @Test
    public void committedOffsetIsTheEndOfTheBatch() throws Exception {
        long end = send(position("offsets", 0, 116.4, IN));
        // This waits for the committed offset to equal the end of what was sent, not just reach
        // it. The (long) cast unboxes the Long that await returns.
        assertEquals(end, (long) await(() -> committed(TOPIC, 0) == end ? end : null));
    }

    @Test
    public void notifyTypeAndLastAlarmDecideWhichTransitionsAlarm() throws Exception {
        // The "types" did is bound to fences alarming on enter (1), leave (2) and both (3). Inside
        // at 0 gives enters for 1 and 3. Still inside at 1 gives nothing. Outside at 2 gives
        // leaves for 2 and 3, although fence 2 never stored an enter.
        send(position("types", 0, 116.4, IN), position("types", 1, 116.4, IN), position("types", 2, 116.4, OUT),
                position("seeded", 0, 116.4, IN));
        assertEquals(Arrays.asList(enterOnly + "/1/0", enterAndLeave + "/1/0", leaveOnly + "/2/2", enterAndLeave + "/2/2"),
                alarms("types"));
        assertEquals(Arrays.asList(enterOnly + "/1/0"), alarms("seeded"));
    }

    @Test
    public void circlePolygonAndLineFences() throws Exception {
        // Inside 990 m alarms, while outside at 1012 m does not. (116.5, 39.5) lies in the square
        // 116–117 by 39–40, and (116.5, 39.9) lies on the line itself.
        send(position("circleIn", 0, 116.4, IN), position("circleOut", 0, 116.4, OUT),
                position("polygon", 0, 116.5, 39.5), position("line", 0, 116.5, 39.9));
        assertEquals(Arrays.asList(enterOnly + "/1/0"), alarms("circleIn"));
        assertEquals(Arrays.asList(), alarms("circleOut"));
        assertEquals(Arrays.asList(square + "/1/0"), alarms("polygon"));
        assertEquals(Arrays.asList(line + "/1/0"), alarms("line"));
    }

    @Test
    public void positionsAreConvertedToTheFenceCoordinateSystem() throws Exception {
        long gcj = ids.incrementAndGet();
        // The gcj fence arrives through Redis with coordinateSystem 1, and bd09 came from the
        // database with 0. The WGS84 position is far from both circles' centres, so the two enters
        // are expected only because the position is converted.
        push(change(1, "F" + gcj).set("fenceId", gcj).set("fenceType", 1).set("fenceAlarmType", 1).set("wkt", GCJ_CIRCLE)
                .set("coordinateSystem", 1), change(2, "F" + gcj).set("dids", Arrays.asList(did("coordinates"))));
        send(position("coordinates", 0, 116.4, 39.9));
        assertEquals(Arrays.asList(bd09 + "/1/0", gcj + "/1/0"), alarms("coordinates"));
    }

    @Test
    public void positionsOfOneDidAreJudgedInTimeOrder() throws Exception {
        // In time order this is outside at 1, inside at 2 (enter) and inside at 3 (nothing). So
        // the one row must be at second 2; in send order it would land at second 3.
        send(position("order", 3, 116.4, IN), position("order", 1, 116.4, OUT), position("order", 2, 116.4, IN));
        assertEquals(Arrays.asList(enterOnly + "/1/2"), alarms("order"));
    }

    @Test
    public void unusablePositionsAreDropped() throws Exception {
        String inside = position("dropped", 0, 116.4, IN);
        // These variants must each be ignored: HISTORY instead of REALTIME, longitude 0, latitude
        // 0, the 3014 field removed, and a trailing part with no ':'.
        send(inside.replace("REALTIME", "HISTORY"), inside.replace("2602:116.4", "2602:0"), inside.replace("2603:39.9089", "2603:0"),
                inside.replaceAll(",3014:\\d+", ""), inside + ",unreadable");
        assertEquals(Arrays.asList(), alarms("dropped"));
    }

    static String did(String name) {
        return RUN + name;
    }

    static String position(String name, int second, double lon, double lat) {
        // Seconds 0 to 9 keep the 14-digit yyyyMMddHHmmss stamp; second 1 ends in "01". The same
        // stamp goes into both TIME and 3014.
        String time = "2026121208000" + second;
        return "did:" + did(name) + ",params3:REALTIME,TIME:" + time + ",3014:" + time + ",2602:" + lon + ",2603:" + lat;
    }

    /** The alarms of a did as fenceId/type/second, in time and fence order. */
    static List<String> alarms(String name) throws Exception {
        // Each row becomes fenceId/type/second, such as "42/1/0". Sorting by time then fence id
        // makes the list order fixed.
        return query("select concat(fence_id, '/', last_alarm_type, '/', second(last_alarm_happen_time)) from fence_alarm"
                + " where did = ? order by last_alarm_happen_time, fence_id", did(name));
    }

    static long fence(int type, int alarmType, String wkt) throws Exception {
        long id = ids.incrementAndGet();
        // The code "F"+id is how vehicles and Redis changes refer to the fence.
        update("insert into fence_info (id, fence_code, fence_type, fence_alarm_type, wkt) values (?, ?, ?, ?, ?)",
                id, "F" + id, type, alarmType, wkt);
        return id;
    }

    static void vehicle(String name, long... fenceIds) throws Exception {
        List<String> codes = new ArrayList<>();
        for (long fenceId : fenceIds) {
            codes.add("F" + fenceId);
        }
        // Codes are comma-joined, so fences 5 and 6 give "F5,F6".
        update("insert into vehicle (id, did, fence_codes) values (?, ?, ?)", ids.incrementAndGet(), did(name), String.join(",", codes));
    }

    static JSONObject change(int operatorType, String fenceCode) {
        return JSONUtil.createObj().set("operatorType", operatorType).set("fenceCode", fenceCode);
    }

    static void push(JSONObject... changes) throws Exception {
        // The cluster client starts from the first listed node. rpush appends the changes to the
        // list tail in argument order.
        try (JedisCluster jedis = new JedisCluster(HostAndPort.from(props.getStr("redis.cluster.nodes").split(",")[0]))) {
            for (JSONObject change : changes) {
                jedis.rpush(Constants.REDIS_CNNRIV_FENCE, change.toString());
            }
        }
    }

    /** Sends the positions in one produce request and returns the end offset of its partition. */
    static long sendOnly(String... positions) throws Exception {
        Future<RecordMetadata> last = null;
        for (String position : positions) {
            last = producer.send(new ProducerRecord<>(TOPIC, position));
        }
        // get() waits for the last record's acknowledgement, and its offset plus 1 is the end
        // offset. Callers pass at least one position, as last starts null.
        return last.get().offset() + 1;
    }

    /** Sends the positions and waits until the app has committed them, so their alarms are stored. */
    static long send(String... positions) throws Exception {
        long end = sendOnly(positions);
        // This polls until the app's committed offset reaches the end of these positions.
        await(() -> committed(TOPIC, 0) >= end ? true : null);
        return end;
    }

    static String offsetPath(String topic, int partition) {
        // Same path layout as KafkaOffsetTool uses for the group's offsets.
        return "/consumers/" + props.getStr("kafka.group.id") + "/offsets/" + topic + "/" + partition;
    }

    static long committed(String topic, int partition) {
        // Passing true gives null for a missing node, which is mapped to -1, so waiting callers
        // keep polling.
        String offset = zkClient.readData(offsetPath(topic, partition), true);
        return offset == null ? -1 : Long.parseLong(offset);
    }

    /** The first message keyed by the did on the APP_NOTIFY topic. */
    static String awaitNotify(String did) throws Exception {
        String[] broker = props.getStr("kafka").split(",")[0].split(":");
        // The consumer uses a 10000 ms timeout and a 1 MiB (1 << 20) buffer.
        SimpleConsumer consumer = new SimpleConsumer(broker[0], Integer.parseInt(broker[1]), 10000, 1 << 20, "StreamingAppTest");
        try {
            return await(() -> {
                // Each poll scans partition 0 from offset 0, following nextOffset across fetches.
                // It returns null when a fetch comes back empty, so await sleeps and rescans.
                long offset = 0;
                while (true) {
                    boolean any = false;
                    for (MessageAndOffset message : consumer.fetch(new FetchRequestBuilder().clientId("StreamingAppTest")
                            .addFetch(Constants.APP_NOTIFY, 0, offset, 1 << 20).build()).messageSet(Constants.APP_NOTIFY, 0)) {
                        any = true;
                        offset = message.nextOffset();
                        if (did.equals(text(message.message().key()))) {
                            return text(message.message().payload());
                        }
                    }
                    if (!any) {
                        return null;
                    }
                }
            });
        } finally {
            consumer.close();
        }
    }

    static String text(ByteBuffer buffer) {
        // A message with no key gives null, which never equals a did.
        return buffer == null ? null : StandardCharsets.UTF_8.decode(buffer).toString();
    }

    /**
     * The condition is called at once and then every 200 ms, returning its first non-null value.
     * It fails with "timed out" after 120 s.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        for (T value = condition.call(); ; value = condition.call()) {
            if (value != null) {
                return value;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
    }

    static PreparedStatement prepare(String sql, Object... args) throws Exception {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            // JDBC parameters are 1-based, so args[0] fills the first '?'.
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    static void update(String sql, Object... args) throws Exception {
        try (PreparedStatement statement = prepare(sql, args)) {
            statement.executeUpdate();
        }
    }

    static List<String> query(String sql, Object... args) throws Exception {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, args)) {
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                        columns.add(result.getString(i));
                    }
                    // Columns are joined by single spaces; a null column becomes the text "null".
                    rows.add(String.join(" ", columns));
                }
            }
        }
        return rows;
    }
}
