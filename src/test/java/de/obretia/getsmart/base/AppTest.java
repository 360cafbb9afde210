/*
 * Base class for Robolectric tests that drive the real screens. Before each test it starts a
 * CustomerServer on port 8089 with stubs/customers.xml and empties the DataHandler cache; after
 * each test it stops the server. The static helpers sign in through LoginActivity, open
 * MainActivity with the intent it started, switch pages, and run the main looper until loader
 * results arrive.
 */
package de.obretia.getsmart.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sun.net.httpserver.HttpServer;

import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.ui.LoginActivity;
import de.obretia.getsmart.base.ui.MainActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.CustomerServer;

/** The app as a user runs it: signed in from the launcher, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String PHONE = "01761234567";
    static final String PW = "geheim";

    HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = CustomerServer.start(8089, "stubs/customers.xml");
        // The cache is one instance for the whole test run, so values left by an earlier test
        // would otherwise appear on screen without any request.
        DataHandler data = DataHandler.getInstance();
        data.setBalance(null);
        data.setOptions(null);
        data.setLinks(null);
        data.setUser(null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static LoginActivity enterLogin(String phone, String pw) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText(phone);
        ((TextView) login.findViewById(R.id.password)).setText(pw);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    static ActivityController<MainActivity> signedIn(String phone, String pw) {
        LoginActivity login = enterLogin(phone, pw);
        // MainActivity is built from the intent LoginActivity started, as after a real sign-in;
        // visible attaches its views so that clicks reach them.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().visible();
    }

    static MainActivity signIn(String phone, String pw) {
        return signedIn(phone, pw).get();
    }

    static void showPage(MainActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
        // Idling runs the posted work, so the newly selected page's fragment exists and has
        // started before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the loaders' background work has delivered */
    static void await(Callable<Boolean> done) throws Exception {
        // Runs up to 1000 rounds of idle, check and a 10 ms sleep, which is roughly ten seconds in
        // all; the idling is what lets results posted from loader threads reach the screens.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String textIn(ListView list, int position, int id) {
        // Builds a fresh row from the adapter instead of reading a child of the ListView, so it
        // works even when the list has not laid out its rows.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static String errorMessage(SherlockFragmentActivity activity, String tag) throws Exception {
        // Waits until the dialog fragment is added, then reads the message of the AlertDialog it
        // created.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }
}
