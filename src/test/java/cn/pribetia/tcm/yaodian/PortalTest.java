package cn.pribetia.tcm.yaodian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import portal.PortalServer;

/** Runs each test against the stand-in portal with the shipped data, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
	protected static final Path DATA = Paths.get("stubs/portal/data.json");
	protected PortalServer portal;
	/** The first request that holdingFirstRequest kept from an answer; closing it fails that request. */
	protected Socket held;

	@Before
	public void startPortal() throws Exception {
		portal = start(DATA);
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	protected static PortalServer start(Path data) throws Exception {
		PortalServer server = new PortalServer(data, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Opens a screen whose first request reaches a host that takes it and doesn't answer, and later ones the portal. */
	protected <T> T holdingFirstRequest(Supplier<T> opening) throws IOException {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(10000);
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			T screen = opening.get();
			held = silent.accept();
			System.setProperty("http.proxyPort", String.valueOf(portal.port()));
			return screen;
		}
	}

	/** Restarts the portal on a copy of the shipped data that change makes. */
	protected void restartWith(UnaryOperator<String> change) throws Exception {
		portal.stop();
		Path data = Files.createTempFile("portal", ".json");
		Files.writeString(data, change.apply(Files.readString(DATA)));
		portal = start(data);
	}

	/** Runs the main looper one task at a time until done holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier done) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			if (looper.isIdle()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			} else {
				looper.runOneTask();
			}
		}
	}

	/** The first n scripts the page is handed (javascript: URLs), in order. */
	protected static List<String> scripts(WebView web, int n) {
		List<String> calls = new ArrayList<String>();
		waitFor(() -> {
			String url = shadowOf(web).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:") && (calls.isEmpty() || !url.equals(calls.get(calls.size() - 1)))) {
				calls.add(url);
			}
			return calls.size() >= n;
		});
		return calls;
	}

	/** Calls the page's bridge object as the page's script does: on a thread of the WebView's, not the main one. */
	protected static void callJs(WebView web, String name, String... args) throws Exception {
		Object demo = shadowOf(web).getJavascriptInterface("demo");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = demo.getClass().getMethod(name, types);
		method.setAccessible(true);
		Exception[] failure = new Exception[1];
		Thread bridge = new Thread(() -> {
			try {
				method.invoke(demo, (Object[]) args);
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		bridge.start();
		bridge.join();
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Starts screen with the extras given as name, value pairs. */
	protected static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the activity that from started last, which must be of type cls. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
