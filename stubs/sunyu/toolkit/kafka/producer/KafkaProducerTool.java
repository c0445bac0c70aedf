// Stand-in for the sunyu toolkit's KafkaProducerTool, which no registry serves; kafka-clients' KafkaProducer does the work.
package sunyu.toolkit.kafka.producer;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class KafkaProducerTool {
    private final KafkaProducer<String, String> producer;

    public KafkaProducerTool(String brokers) {
        Properties config = new Properties();
        config.put("bootstrap.servers", brokers);
        producer = new KafkaProducer<>(config, new StringSerializer(), new StringSerializer());
    }

    public void send(String topic, String key, String value, ListenableFutureCallback<SendResult<String, String>> callback) {
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
        producer.send(record, (metadata, exception) -> {
            if (exception == null) {
                callback.onSuccess(new SendResult<>(record, metadata));
            } else {
                callback.onFailure(exception);
            }
        });
    }
}
