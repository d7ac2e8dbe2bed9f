package qunar.api.pojo.json;

/**
 * The envelope of a JSON answer: status 0 means success and data holds the value, any other
 * status is an error that message tells of.
 */
public class JsonV2<T> {
    public int status;
    public String message;
    public T data;
}
