package at.ixdavan.bauinf.comm;

import java.net.URL;

/**
 * Fetches resources by HTTP GET.
 */
public interface HttpGetter {

    enum Error {
        DOWNLOAD_ABORTED, NO_ROUTE_TO_HOST, UNSPECIFIED
    }

    HttpResult fetchData(URL url);

    /** Stops the fetch in progress. */
    void abort();
}
