// Stand-in for the sunyu toolkit's KafkaOffsetTool, which no registry serves: start offsets from the broker
// (Kafka 0.8 offset requests) and the group's offsets kept in ZooKeeper under /consumers/<group>/offsets.
package sunyu.toolkit.kafka.offset;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;

public class KafkaOffsetTool {
    private static final String CLIENT_ID = "KafkaOffsetTool";

    private final ZkClient zkClient;

    private final String brokers;

    private final List<String> topics;

    private final String groupId;

    public KafkaOffsetTool(String zookeeper, String brokers, List<String> topics, String groupId) {
        this.zkClient = new ZkClient(zookeeper, 10000, 10000, ZKStringSerializer$.MODULE$);
        this.brokers = brokers;
        this.topics = topics;
        this.groupId = groupId;
    }

    public Map<TopicAndPartition, Long> getEarliestOffset() {
        return brokerOffsets(kafka.api.OffsetRequest.EarliestTime());
    }

    public Map<TopicAndPartition, Long> getLatestOffset() {
        return brokerOffsets(kafka.api.OffsetRequest.LatestTime());
    }

    /**
     * The offsets stored for the group; a partition with none starts at its earliest offset.
     */
    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = getEarliestOffset();
        offsets.replaceAll((topicAndPartition, earliest) -> {
            String stored = zkClient.readData(path(topicAndPartition.topic(), topicAndPartition.partition()), true);
            return stored == null ? earliest : Long.valueOf(stored);
        });
        return offsets;
    }

    public void writeOffset(String topic, int partition, long offset) {
        String path = path(topic, partition);
        if (!zkClient.exists(path)) {
            zkClient.createPersistent(path, true);
        }
        zkClient.writeData(path, String.valueOf(offset));
    }

    private String path(String topic, int partition) {
        return "/consumers/" + groupId + "/offsets/" + topic + "/" + partition;
    }

    /**
     * Finds every partition of the topics and its leader through the first broker that answers, then
     * asks each leader for the offset before the given time (-2 earliest, -1 latest).
     */
    private Map<TopicAndPartition, Long> brokerOffsets(long time) {
        List<TopicMetadata> metadata = null;
        RuntimeException failure = new IllegalStateException("no broker in " + brokers);
        for (String broker : brokers.split(",")) {
            String[] hostPort = broker.trim().split(":");
            SimpleConsumer consumer = new SimpleConsumer(hostPort[0], Integer.parseInt(hostPort[1]), 10000, 64 * 1024, CLIENT_ID);
            try {
                metadata = consumer.send(new TopicMetadataRequest(topics)).topicsMetadata();
                break;
            } catch (RuntimeException e) {
                failure = e;
            } finally {
                consumer.close();
            }
        }
        if (metadata == null) {
            throw failure;
        }
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (TopicMetadata topicMetadata : metadata) {
            for (PartitionMetadata partition : topicMetadata.partitionsMetadata()) {
                TopicAndPartition topicAndPartition = new TopicAndPartition(topicMetadata.topic(), partition.partitionId());
                SimpleConsumer leader = new SimpleConsumer(partition.leader().host(), partition.leader().port(), 10000, 64 * 1024, CLIENT_ID);
                try {
                    OffsetResponse response = leader.getOffsetsBefore(new OffsetRequest(
                            Collections.singletonMap(topicAndPartition, new PartitionOffsetRequestInfo(time, 1)),
                            kafka.api.OffsetRequest.CurrentVersion(), CLIENT_ID));
                    if (response.hasError()) {
                        throw new IllegalStateException("offset request for " + topicAndPartition + " failed, error code "
                                + response.errorCode(topicAndPartition.topic(), topicAndPartition.partition()));
                    }
                    offsets.put(topicAndPartition, response.offsets(topicAndPartition.topic(), topicAndPartition.partition())[0]);
                } finally {
                    leader.close();
                }
            }
        }
        return offsets;
    }
}
