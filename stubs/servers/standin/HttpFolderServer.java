package standin;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * Stand-in for the publisher's HTTP server of databases and images, which can't be had: Jetty's
 * resource handler serves the files of a folder on 127.0.0.1, with Last-Modified, HEAD and
 * If-Modified-Since (304) as the app's downloader and update checker expect; a missing file is 404.
 * For tests and the start command only, not part of the app.
 */
public final class HttpFolderServer {

    private HttpFolderServer() {
    }

    /** Serves the folder at http://127.0.0.1:port/. */
    public static void start(File folder, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ResourceHandler files = new ResourceHandler() {
            @Override
            protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized buffers) {
                // no cache: a file changed on disk is answered as changed at once
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), buffers);
            }
        };
        files.setBaseResource(ResourceFactory.of(files).newResource(folder.getAbsoluteFile().toPath()));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
    }
}
