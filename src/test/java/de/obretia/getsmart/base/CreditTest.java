/*
 * Checks the credit page: the phone number with a cached balance, the no-SIM state, reloading the
 * balance from the server, and dialing a top-up code.
 */
package de.obretia.getsmart.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CreditTest extends AppTest {

    @Test
    public void showsPhoneNumberAndKnownBalance() {
        // Set before sign-in, so the page shows this value without waiting for a request.
        DataHandler.getInstance().setBalance("7,00 EUR");
        MainActivity main = signIn(PHONE, PW);

        assertEquals(PHONE, text(main, R.id.credit_phone_no));
        assertEquals("7,00 EUR", text(main, R.id.credit_details));
        assertEquals(View.VISIBLE, main.findViewById(R.id.credit_load_holder).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_sim_txt).getVisibility());
    }

    @Test
    public void withoutTelephonyShowsNoSimAndHidesTopUp() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // This has to happen before sign-in, so the page is built without telephony.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        MainActivity main = signIn(PHONE, PW);

        assertEquals(View.VISIBLE, main.findViewById(R.id.no_sim_txt).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.credit_load_holder).getVisibility());
    }

    @Test
    public void refreshLoadsBalanceFromServer() throws Exception {
        MainActivity main = signIn(PHONE, PW);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);

        // This value comes from the server's data for the customer, so it appears only after the
        // refresh request has been answered.
        await(() -> text(main, R.id.credit_details).equals("12,50 EUR"));
    }

    @Test
    public void topUpDialsVoucherCodeAndClearsFieldOnReturn() {
        MainActivity main = signIn(PHONE, PW);
        ((TextView) main.findViewById(R.id.balance_edit)).setText("1234567890123456");
        main.findViewById(R.id.call_btn).performClick();

        Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The sixteen digits are dialed between the *104* prefix and a closing #, which the intent
        // data shows encoded as %23.
        assertEquals("tel:*104*1234567890123456%23", call.getData().toString());

        // Coming back from the call with RESULT_OK clears the code field and shows the hint toast.
        shadowOf(main).receiveResult(call, Activity.RESULT_OK, null);
        assertEquals("", text(main, R.id.balance_edit));
        assertEquals("Ihre Anfrage wurde gesendet, bitte aktuallisieren Sie ggf. die Ansicht ", ShadowToast.getTextOfLatestToast());
    }
}
