/*
 * Stand-in for the host storage.googleapis.com, the sticker bucket that StickersActivity's download
 * tasks open with new URL("https://storage.googleapis.com/visustickers/<folder>/<n>.png")
 * .openConnection(). install() gives the JVM an https handler that sends that host to StubServer
 * (http://127.0.0.1:8771, same path) and refuses every other https host, so no run reaches an
 * outside host. Tests call install() before they start the activity.
 */
package stubserver;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class StickerUrls {

    private static final String HOST = "storage.googleapis.com";

    /**
     * Safe to call any number of times. A JVM takes only one URLStreamHandlerFactory, and
     * Robolectric loads this class anew in each sandbox, so a later call finds the factory of an
     * earlier one (which works the same) already set. Throws IllegalStateException when some other
     * factory holds the https scheme, since the URLs would then reach the real host.
     */
    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // checked below
        }
        try {
            URLConnection probe = new URL("https://" + HOST + "/visustickers/owl/1.png").openConnection();
            if (!"127.0.0.1".equals(probe.getURL().getHost())) {
                throw new IllegalStateException("another URLStreamHandlerFactory answers https");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Handler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equalsIgnoreCase(url.getHost())) {
                throw new IOException("No outside host from the stand-in: " + url);
            }
            return new URL("http", "127.0.0.1", StubServer.PORT, url.getFile()).openConnection();
        }
    }
}
