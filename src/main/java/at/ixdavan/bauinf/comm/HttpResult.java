package at.ixdavan.bauinf.comm;

/**
 * The body that a GET returned, or the error that stopped it.
 */
public class HttpResult {
    private final byte[] data;
    private final HttpGetter.Error error;

    public HttpResult(byte[] data, HttpGetter.Error error) {
        this.data = data;
        this.error = error;
    }

    public byte[] getData() {
        return data;
    }

    public HttpGetter.Error getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
