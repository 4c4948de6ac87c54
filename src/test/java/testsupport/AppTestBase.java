package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubserver.StubServer;

/**
 * Starts the app's process as Android does, against a fresh stub server for each test.
 */
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startProcess() throws Exception {
        server = StubServer.start();
        retrofitCallbacksOnMainThread();
        installProviders();
        goOnline();
    }

    @After
    public void stopProcess() throws Exception {
        server.shutdown();
        // Firebase keeps the app, and its token store, in statics that outlive a test's process
        FirebaseApp.clearInstancesForTest();
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
    }

    /**
     * Android creates the content providers of the manifest (here FirebaseInitProvider) when the
     * process starts; Robolectric leaves that out.
     */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /**
     * Retrofit hands its callbacks to Android's main thread when it finds itself on Android's VM
     * ("Dalvik"), which it decides once, when its Platform class starts; under Robolectric the VM
     * is the JDK's, so it is told for that moment.
     */
    public static void retrofitCallbacksOnMainThread() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppTestBase.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * The device has a network that reaches the internet.
     */
    public static void goOnline() {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Runs the main looper until the condition holds, while background threads do their part.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Like waitFor, letting delayed main-thread tasks (postDelayed) come due as time passes.
     */
    public static void waitForWithDelays(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Logs in to the server as another device would, and tells whether it let the device in.
     */
    public static boolean loginFromAnotherDevice(String email, String password) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url("https://app.example/api/v1/login")
                .post(new okhttp3.FormBody.Builder().add("email", email).add("password", password)
                        .add("mode", "normal").add("device_name", "Other Phone").build())
                .build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return new org.json.JSONObject(response.body().string()).getBoolean("success");
        }
    }

    /**
     * The server keeps its answer to the first request that matches until the returned latch
     * opens; held tells when that request has come.
     */
    protected CountDownLatch holdFirst(Predicate<RecordedRequest> matches, AtomicBoolean held)
            throws ReflectiveOperationException {
        Field field = StubServer.class.getDeclaredField("server");
        field.setAccessible(true);
        MockWebServer web = (MockWebServer) field.get(server);
        Dispatcher stub = web.getDispatcher();
        CountDownLatch answer = new CountDownLatch(1);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (matches.test(request) && held.compareAndSet(false, true)) {
                    answer.await(30, TimeUnit.SECONDS);
                }
                return stub.dispatch(request);
            }
        });
        return answer;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
