/*
 * Checks the options page against the server's data: the listed names, descriptions and states. It
 * also orders an option through CreditOptionActivity and checks that a refresh then shows the
 * option as active.
 */
package de.obretia.getsmart.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.ui.CreditOptionActivity;
import de.obretia.getsmart.base.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OptionsTest extends AppTest {

    static ListView loadOptions(MainActivity main) throws Exception {
        showPage(main, 1);
        ListView list = (ListView) main.findViewById(R.id.contract_listView);
        // The server's data for this customer holds two options, so the wait ends once the list
        // has loaded.
        await(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    static boolean checked(ListView list, int position) {
        // Reads the state from a freshly built row, so it follows the adapter's current data.
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.contract_cb)).isChecked();
    }

    @Test
    public void listsOptionsWithTheirState() throws Exception {
        ListView list = loadOptions(signIn(PHONE, PW));

        assertEquals("SMS 100", textIn(list, 0, R.id.contract_textview));
        assertEquals("100 SMS in alle deutschen Netze für 4,95 EUR im Monat", textIn(list, 0, R.id.contract_desc));
        assertFalse(checked(list, 0));
        assertEquals("Internet 1 GB", textIn(list, 1, R.id.contract_textview));
        assertTrue(checked(list, 1));
        // Loading the page also fills the shared cache with both options.
        assertEquals(2, DataHandler.getInstance().getOptions().size());
    }

    @Test
    public void orderingAnOptionSwitchesItOnTheServer() throws Exception {
        MainActivity main = signIn(PHONE, PW);
        ListView list = loadOptions(main);
        // Row 0 is inactive, so its button opens the option screen to book it, as the get_contract
        // label checked below shows.
        list.getAdapter().getView(0, null, list).findViewById(R.id.contract_remove_option_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();

        CreditOptionActivity option = Robolectric.buildActivity(CreditOptionActivity.class, open).setup().get();
        assertEquals("SMS 100", text(option, R.id.contract_name));
        assertEquals(option.getString(R.string.get_contract), text(option, R.id.contract_button));
        ((TextView) option.findViewById(R.id.contract_pw)).setText(PW);
        option.findViewById(R.id.contract_button).performClick();

        String done = option.getString(R.string.msg_action_set);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Confirming the success dialog closes the option screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(option.getMainLooper()).idle();
        assertTrue(option.isFinishing());

        // The refresh asks the server again; the server now reports SMS100 as active, and both the
        // cached option and row 0 follow.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        await(() -> DataHandler.getInstance().getOptionFromList("SMS100").isActive());
        assertTrue(checked(list, 0));
    }
}
