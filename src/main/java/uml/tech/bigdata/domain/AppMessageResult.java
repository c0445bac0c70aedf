package uml.tech.bigdata.domain;

/**
 * A message pushed to the app, e.g. {"type":"fence","data":{...}}.
 */
public class AppMessageResult<T> {
    /**
     * Alarms are pushed with type "fence" and the stored alarm as data.
     */
    private String type;

    private T data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
