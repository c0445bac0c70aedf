// Stand-in for the sunyu toolkit's relocated copy of Spring's ListenableFutureCallback.
package kafka.producer.org.springframework.util.concurrent;

public interface ListenableFutureCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
