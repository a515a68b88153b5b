/*
 * Base class for the Robolectric tests. launch starts the site stub and drives MainActivity
 * through its lifecycle, and the helpers then reach its WebView, its preferences and the
 * JavaScript bridge. launch and bridge idle the main looper after acting, so posted callbacks have
 * run before a test asserts.
 */
package kr.co.zenrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import kr.co.zenrevio.app.stubs.SiteServerStub;
import kr.co.zenrevio.app.util.PreferencesUtil;

/** Starts MainActivity as the app runs and reaches what it registered: the "Android" bridge and the WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected MainActivity activity;
    protected WebView webView;

    protected MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        try {
            SiteServerStub.start(); // the app's server calls stay on this machine
        } catch (java.io.IOException e) {
            // Rethrown unchecked so launch needs no throws clause.
            throw new IllegalStateException(e);
        }
        // Only create() runs here, because the WebViewClient that MainActivity installs during
        // create must exist before onPageFinished is called by hand below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // the start page finishes loading, which ends the splash screen
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        controller.start().postCreate(null).resume().visible();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void save(String key, String value) {
        // Uses the same PreferencesUtil as the app, so values saved here are what the app reads.
        PreferencesUtil.saveData(RuntimeEnvironment.getApplication(), key, value);
    }

    protected static String saved(String key) {
        return PreferencesUtil.getData(RuntimeEnvironment.getApplication(), key);
    }

    /** Calls a method of the bridge object that MainActivity registered as "Android". */
    protected Object bridge(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // Matches by name and argument count only; getMethods returns methods in no fixed order,
        // so among overloads of the same arity any one may be picked.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Needed when the bridge class itself is not public, otherwise invoke refuses the
                // call.
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                // Drains work the bridge posted to the main thread, such as evaluateJavascript
                // calls.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected Intent nextStarted() {
        // Removes the intent from the queue, so each call returns the next started activity.
        return shadowOf(activity).getNextStartedActivity();
    }
}
