// Stand-in for the sunyu toolkit's relocated copy of Spring Kafka's SendResult: the record sent and its metadata.
package kafka.producer.org.springframework.kafka.support;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class SendResult<K, V> {
    private final ProducerRecord<K, V> producerRecord;

    private final RecordMetadata recordMetadata;

    public SendResult(ProducerRecord<K, V> producerRecord, RecordMetadata recordMetadata) {
        this.producerRecord = producerRecord;
        this.recordMetadata = recordMetadata;
    }
}
