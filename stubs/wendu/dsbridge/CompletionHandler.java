package wendu.dsbridge;

/** Stand-in for DSBridge's CompletionHandler: how an asynchronous bridge method answers the page. */
public interface CompletionHandler<T> {
    void complete(T value);

    void complete();
}
