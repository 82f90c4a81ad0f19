/*
 * Local stand-in for the app's own backend (the REST API and the hosted search service can't be
 * had): starts both replacements on free loopback ports inside this process and points the app
 * at them through the system properties that sync/ApiUrls reads.
 */
package com.miretra.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The tests and the start command call {@link #start()} before the app makes its first request,
 * and seed data through {@link #store()}. The REST API answers at the URL in
 * {@value #API_URL_PROPERTY}; the search service answers over HTTPS at the host in
 * {@value #SEARCH_HOSTS_PROPERTY}, with a certificate for 127.0.0.1 (standin.p12 beside this
 * class on the class path) that this process is made to trust. Item photos load from the REST
 * API's photos/ path, named in {@value #PHOTOS_URL_PROPERTY}. The Stripe client's token requests
 * go to the Stripe stand-in (StripeServer), set as its API base.
 */
public final class LocalBackend {

    /** Base URL of the REST API, read by ApiUrls.getBaseAPIUrl (e.g. "http://127.0.0.1:4567/v1/"). */
    public static final String API_URL_PROPERTY = "miretra.api.url";
    /** Search hosts, comma-separated host:port, read by ApiUrls.getSearchHosts. */
    public static final String SEARCH_HOSTS_PROPERTY = "miretra.search.hosts";
    /** Base URL of the item photos, read by MiretraPicURLBuilder (e.g. "http://127.0.0.1:4567/v1/photos/"). */
    public static final String PHOTOS_URL_PROPERTY = "miretra.photos.url";

    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    static final ThreadFactory DAEMON_THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "LocalBackend");
            thread.setDaemon(true);
            return thread;
        }
    };

    /** Serves the handler from the unbound server on a free loopback port, and gives the port. */
    static int serve(HttpServer server, HttpHandler handler) throws IOException {
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(DAEMON_THREADS));
        server.start();
        return server.getAddress().getPort();
    }

    private static final BackendStore STORE = new BackendStore();
    private static String apiUrl;
    private static String searchHost;
    private static String stripeUrl;

    private LocalBackend() {
    }

    /**
     * Starts both servers once (later calls reuse them), sets the three system properties and
     * gives the API's base URL.
     */
    public static synchronized String start() {
        if (apiUrl == null) {
            final Exception[] failure = new Exception[1];
            // Started from a daemon thread, so the servers' own threads are daemons and never keep
            // the process alive.
            Thread starter = DAEMON_THREADS.newThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        KeyStore keyStore = loadKeyStore();
                        ApiServer api = new ApiServer(STORE);
                        apiUrl = api.start();
                        searchHost = new SearchServer(STORE, api).start(serverTls(keyStore));
                        stripeUrl = new StripeServer(STORE).start();
                        trust(keyStore);
                    } catch (IOException | GeneralSecurityException e) {
                        failure[0] = e;
                    }
                }
            });
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            if (failure[0] != null) {
                apiUrl = null;
                throw new IllegalStateException("Local backend failed to start", failure[0]);
            }
        }
        System.setProperty(API_URL_PROPERTY, apiUrl);
        System.setProperty(SEARCH_HOSTS_PROPERTY, searchHost);
        System.setProperty(PHOTOS_URL_PROPERTY, apiUrl + "photos/");
        // The served Stripe client takes its API base from this library setting.
        com.stripe.Stripe.overrideApiBase(stripeUrl);
        return apiUrl;
    }

    /** The data both servers answer from. */
    public static BackendStore store() {
        return STORE;
    }

    private static KeyStore loadKeyStore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = LocalBackend.class.getResourceAsStream("standin.p12");
        if (in == null) {
            throw new IOException("standin.p12 is not on the class path beside " + LocalBackend.class.getName());
        }
        try {
            keyStore.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        return keyStore;
    }

    private static SSLContext serverTls(KeyStore keyStore) throws GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", tlsProvider());
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes HttpsURLConnection (which the search client uses) trust the stand-in's certificate
     * besides the system's authorities.
     */
    private static void trust(KeyStore keyStore) throws GeneralSecurityException {
        final X509TrustManager own = x509(keyStore);
        final X509TrustManager system = x509(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    own.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    system.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                List<X509Certificate> issuers = new ArrayList<>(Arrays.asList(system.getAcceptedIssuers()));
                issuers.addAll(Arrays.asList(own.getAcceptedIssuers()));
                return issuers.toArray(new X509Certificate[0]);
            }
        };
        SSLContext context = SSLContext.getInstance("TLS", tlsProvider());
        context.init(null, new TrustManager[]{both}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Conscrypt when it is installed (Robolectric installs it first, and the JDK's own TLS then
     * fails to initialise), else the JDK's.
     */
    private static String tlsProvider() {
        return Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE";
    }

    private static X509TrustManager x509(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        factory.init(keyStore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }
}
