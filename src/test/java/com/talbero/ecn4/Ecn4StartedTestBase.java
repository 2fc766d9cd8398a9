/*
 * Provides a base for test classes that need the whole program running. Before each class it
 * collects settings, publishes them as system properties and then starts the launcher on its own
 * thread. It polls until startup completes, that thread dies, or the timeout passes. After the
 * class it stops the launcher and removes every property it set. Tests call context, debug and the
 * planningServer helpers only after start has succeeded, since all three reach into the running
 * launcher.
 */
package com.talbero.ecn4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

/**
 * Starts the program the way its users do (Ecn4StandaloneCacheLauncher with the shipped settings) once per test
 * class, with every port moved to a free one on this machine, and stops it after the class.
 * Subclasses add or change settings through {@link #settings(Map)}; every setting is a system property with the
 * setting's full key, which overrides the settings file.
 */
public abstract class Ecn4StartedTestBase {

    /**
     * Serves as both the startup wait limit and the limit for joining the launcher thread on stop.
     */
    protected static final long START_TIMEOUT_SECONDS = 120;

    protected int _xmlRdtPort;
    protected int _bentoPort;
    protected int _remoteCommandPort;
    protected int _httpPort;
    protected Ecn4StandaloneCacheLauncher _launcher;
    private Thread _startThread;
    /**
     * Insertion order is kept and keys are unique, so a subclass put for an existing key replaces
     * the default value in place. The same keys are cleared after the class.
     */
    private final Map<String, String> _settings = new LinkedHashMap<String, String>();

    @BeforeClass
    public void startEcn4() throws Exception {
        // Ports are chosen before the subclass hook runs, so a subclass can read these fields
        // while adding its own settings.
        _xmlRdtPort = freePort();
        _bentoPort = freePort();
        _remoteCommandPort = freePort();
        _httpPort = freePort();
        _settings.put("com.talbero.ecn4.xmlrdt.PORT", String.valueOf(_xmlRdtPort));
        _settings.put("com.talbero.ecn4.bento.PORT", String.valueOf(_bentoPort));
        _settings.put("com.talbero.ecn4.remotecommands.PORT", String.valueOf(_remoteCommandPort));
        _settings.put("com.talbero.ecn4.http.PORT", String.valueOf(_httpPort));
        // Each test class gets its own store directory, for example "target/ecn4-work/MyTest", so
        // classes do not share persisted state.
        _settings.put("com.talbero.ecn4.esb.PERSISTENCE_STORE", "target/ecn4-work/" + getClass().getSimpleName());
        // Runs after the defaults are in the map, so any default can be overridden here.
        settings(_settings);
        // The properties must be set before the launcher is created, because they are how the
        // settings reach it.
        for (Map.Entry<String, String> setting : _settings.entrySet()) {
            System.setProperty(setting.getKey(), setting.getValue());
        }

        _launcher = new Ecn4StandaloneCacheLauncher();
        // The launcher starts on a separate thread so this method stays free to watch both for
        // startup completion and for that thread ending.
        _startThread = new Thread(new Runnable() {
            @Override
            public void run() {
                _launcher.start();
            }
        }, "ecn4-test-launcher");
        _startThread.start();

        ExecutorService waiter = Executors.newSingleThreadExecutor();
        try {
            // The blocking wait runs in its own executor, so the loop below can give up instead of
            // blocking forever.
            Future<?> started = waiter.submit(new java.util.concurrent.Callable<Void>() {
                @Override
                public Void call() throws InterruptedException {
                    _launcher.waitForStartupCompleted();
                    return null;
                }
            });
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(START_TIMEOUT_SECONDS);
            while (!started.isDone()) {
                // Fails if the launcher thread has already ended before startup completed, or once
                // 120 seconds have passed.
                if (!_startThread.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("ECN4 did not start");
                }
                Thread.sleep(50);
            }
        } finally {
            // Interrupts the waiter if it is still blocked in waitForStartupCompleted after a
            // failure.
            waiter.shutdownNow();
        }
    }

    @AfterClass(alwaysRun = true)
    public void stopEcn4() throws Exception {
        // Because of alwaysRun this also runs after a failed start. A null launcher means the
        // start never got as far as creating it.
        if (_launcher != null && _startThread.isAlive()) {
            _launcher.stop();
            _startThread.join(TimeUnit.SECONDS.toMillis(START_TIMEOUT_SECONDS));
        }
        // Removes subclass keys as well, so the next test class starts without leftover overrides.
        for (String key : _settings.keySet()) {
            System.clearProperty(key);
        }
    }

    /**
     * Adds the settings this test class needs, as full keys and values.
     */
    protected void settings(@NotNull Map<String, String> inSettings) {
    }

    @NotNull
    protected IEcn4Context context() {
        // Valid only after startEcn4 has succeeded.
        return _launcher.getBootstrap().getContext();
    }

    /**
     * Runs a STAF command through the HTTP debug page (/debug/query) and returns its result text.
     */
    @NotNull
    protected String debug(@NotNull String inCommand) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + _httpPort + "/debug/query").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        // The form body and the returned page are both handled as ISO-8859-1, so characters
        // outside that set cannot pass through.
        out.write(("type=STAF&command=" + URLEncoder.encode(inCommand, "ISO-8859-1")).getBytes(StandardCharsets.ISO_8859_1));
        out.close();
        // Any status other than 200 fails the calling test immediately.
        Assert.assertEquals(connection.getResponseCode(), 200);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        String page = bytes.toString("ISO-8859-1");
        // Takes the text between the result pre tag and the next closing pre tag, then turns HTML
        // entities such as &lt; back into characters.
        int start = page.indexOf("<pre id=\"result\">") + "<pre id=\"result\">".length();
        return StringEscapeUtils.unescapeHtml(page.substring(start, page.indexOf("</pre>", start)));
    }

    /**
     * Waits up to 20 seconds for inCondition, failing the test when it does not hold by then.
     */
    protected static void waitFor(@NotNull Callable<Boolean> inCondition) throws Exception {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        // Polls every 100 ms. A condition that holds on the first call returns at once without
        // sleeping.
        while (!inCondition.call()) {
            Assert.assertTrue(System.currentTimeMillis() < deadline, "condition not met in time");
            Thread.sleep(100);
        }
    }

    /**
     * Sends the planning server's change of one object (field, value, field, value, ...), the way the cache server does.
     */
    protected <T extends IDomainObject> void planningServerUpdate(@NotNull Class<T> inClass, @NotNull T inObject,
                                                                  @NotNull Object... inFieldsAndValues) {
        // Starts from every current field value of the object and overlays the given pairs, so
        // fields not named keep their values in the update.
        IDomainObjectFactory<T> factory = DomainModelTestUtil.getBundle(context(), inClass).getFactory();
        Map<MetafieldId, Object> values = factory.createValues(factory.asXpsObject(inObject));
        values.putAll(fieldValues(inFieldsAndValues));
        ((MuleTestDataSource) _launcher.getBootstrap().getDataSource()).mockUpdate(factory.createXpsObject(values));
    }

    /**
     * Sends a new object from the planning server: a copy of inTemplate under inKey with the given fields changed.
     */
    protected <T extends IDomainObject> void planningServerInsert(@NotNull Class<T> inClass, @NotNull T inTemplate, long inKey,
                                                                  @NotNull Object... inFieldsAndValues) {
        IDomainObjectFactory<T> factory = DomainModelTestUtil.getBundle(context(), inClass).getFactory();
        ((MuleTestDataSource) _launcher.getBootstrap().getDataSource()).mockInsert(
            XpsObjectTestUtil.createNewXpsObject(inTemplate, factory, inKey, fieldValues(inFieldsAndValues)));
    }

    @NotNull
    private static Map<MetafieldId, Object> fieldValues(@NotNull Object... inFieldsAndValues) {
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // Arguments are read in pairs: even positions must be MetafieldId and odd positions their
        // values. An odd count throws ArrayIndexOutOfBoundsException, and a repeated field keeps
        // its last value.
        for (int i = 0; i < inFieldsAndValues.length; i += 2) {
            values.put((MetafieldId) inFieldsAndValues[i], inFieldsAndValues[i + 1]);
        }
        return values;
    }

    protected static int freePort() throws IOException {
        // Port 0 lets the operating system pick a free port. The socket is closed again so the
        // launcher can bind that port itself.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    protected static final Logger LOGGER = Logger.getLogger(Ecn4StartedTestBase.class);
}
