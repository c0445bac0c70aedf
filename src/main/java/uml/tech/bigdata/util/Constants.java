package uml.tech.bigdata.util;

/**
 * APP_NOTIFY messages are keyed by the alarm's did.
 */
public class Constants {

    /**
     * Kafka topic the fence alarms are pushed to.
     */
    public static final String APP_NOTIFY = "app-notify";

    /**
     * Redis list of queued fence changes (PushFenceInfo JSON).
     */
    public static final String REDIS_CNNRIV_FENCE = "cnnriv:fence";
}
