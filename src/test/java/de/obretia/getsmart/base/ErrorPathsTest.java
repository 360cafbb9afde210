/*
 * Covers how the screens behave when input is wrong, the server refuses, the connection fails, or
 * answers arrive after the main screen has closed. Option screens are opened directly on a cached
 * option rather than through the options list. Errors are read from the tagged dialogs the screens
 * show.
 */
package de.obretia.getsmart.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.widget.TextView;

import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.data.Option;
import de.obretia.getsmart.base.ui.CreditOptionActivity;
import de.obretia.getsmart.base.ui.LoginActivity;
import de.obretia.getsmart.base.ui.MainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathsTest extends AppTest {

    /** an option as the app last loaded it, opened in its own screen */
    static CreditOptionActivity openOption(String code, boolean active) {
        // Signs in only to store the phone number and password; MainActivity is not built here.
        enterLogin(PHONE, PW);
        Option opt = new Option();
        opt.setCode(code);
        opt.setName(code);
        opt.setActive(active);
        ArrayList<Option> options = new ArrayList<Option>();
        options.add(opt);
        // The option is put in the cache and its code is passed as the extra "code", so the option
        // screen opens without the options page having loaded anything.
        DataHandler.getInstance().setOptions(options);
        Intent open = new Intent().putExtra("code", code);
        return Robolectric.buildActivity(CreditOptionActivity.class, open).setup().get();
    }

    static void sendOption(CreditOptionActivity option, String pw) {
        ((TextView) option.findViewById(R.id.contract_pw)).setText(pw);
        option.findViewById(R.id.contract_button).performClick();
    }

    @Test
    public void emptyFieldsAreRequired() {
        // An empty phone number with a password filled in is refused, so no activity is started.
        LoginActivity login = enterLogin("", PW);
        String required = login.getString(R.string.error_field_required);
        assertEquals(required, ((TextView) login.findViewById(R.id.email)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        MainActivity main = signIn(PHONE, PW);
        // The empty top-up field on the credit page, and below it the empty option password, get
        // the same required-field message.
        main.findViewById(R.id.call_btn).performClick();
        assertEquals(required, ((TextView) main.findViewById(R.id.balance_edit)).getError().toString());

        CreditOptionActivity option = openOption("SMS100", false);
        sendOption(option, "");
        assertEquals(required, ((TextView) option.findViewById(R.id.contract_pw)).getError().toString());
    }

    @Test
    public void topUpCodeOfOtherLengthDialsNothing() {
        // Fifteen digits, one short of sixteen, so nothing is dialed and the toast asks for a
        // sixteen-digit number.
        MainActivity main = signIn(PHONE, PW);
        ((TextView) main.findViewById(R.id.balance_edit)).setText("123456789012345");
        main.findViewById(R.id.call_btn).performClick();

        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("bitte 16stellige Nummer eingeben ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongOptionPasswordSendsNothing() throws Exception {
        CreditOptionActivity option = openOption("SMS100", false);
        // A password other than the one entered at sign-in gives a toast, with no error dialog and
        // no progress dialog tagged COA.
        sendOption(option, "falsch");
        // The pause and the idle give any started request time to post its result before the
        // checks run.
        Thread.sleep(200);
        shadowOf(option.getMainLooper()).idle();

        assertEquals("Falsches Passwort", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(option.getSupportFragmentManager().findFragmentByTag("COA"));
    }

    @Test
    public void serverErrorShowsServerText() throws Exception {
        // With the wrong password every request fails. The options error shows without a page
        // change, because the pager has already built the page next to the first one.
        MainActivity main = signIn(PHONE, "falsch");
        assertEquals("101 Rufnummer oder Passwort falsch", errorMessage(main, "EOPT"));

        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The credit page shows the server's text without the 101 prefix, which the options and
        // user pages keep.
        assertEquals("Rufnummer oder Passwort falsch", errorMessage(main, "ECREDIT"));

        showPage(main, 2);
        assertEquals("101 Rufnummer oder Passwort falsch", errorMessage(main, "EUSER"));
    }

    @Test
    public void refusedConnectionShowsConnectionError() throws Exception {
        // Stopping the server first makes every connection fail, so RequestLoader answers with
        // code 0 and the connection-failed text.
        server.stop(0);
        MainActivity main = signIn(PHONE, PW);
        assertEquals(main.getString(R.string.msg_connection_failed), errorMessage(main, "EOPT"));

        showPage(main, 3);
        assertEquals(main.getString(R.string.msg_connection_failed), errorMessage(main, "ELINK"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersQueuedWhenTheScreenClosesAreDropped() {
        ActivityController<MainActivity> controller = signedIn(PHONE, PW);
        showPage(controller.get(), 3);
        // Showing page 3 means pages 2 and 3 both exist; FragmentPagerAdapter tags them by pager
        // id and position, which the lookup below rebuilds.
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // personal data and links have their answers, and the user closes the main screen before their handlers run
        for (int page : new int[]{2, 3})
            ((LoaderManager.LoaderCallbacks<RequestLoader.RESTResponse>) fragments.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page))
                    .onLoadFinished(null, new RequestLoader.RESTResponse(0, "Verbindung unterbrochen"));
        // The test has no assertions: it passes when the handlers that run after destroy, and the
        // idle below, throw nothing.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedActionShowsErrorDialog() throws Exception {
        // the app still thinks SMS100 is active: the server refuses to cancel it
        CreditOptionActivity option = openOption("SMS100", true);
        sendOption(option, PW);
        assertEquals("Es ist ein Fehler aufgetreten", errorMessage(option, "ESENDOPT"));
    }
}
