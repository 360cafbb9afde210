/*
 * Signs in, then checks that the phone number and password are stored in SharedPreferences under
 * fixed keys. It also checks that the pager has six pages, each containing its expected view once
 * shown.
 */
package de.obretia.getsmart.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import de.obretia.getsmart.base.ui.MainActivity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void signInStoresCredentialsAndOpensAllSixPages() {
        MainActivity main = signIn(PHONE, PW);

        // The file name and keys must match the ones the app writes; if either differs, getString
        // returns null and the test fails.
        SharedPreferences prefs = main.getSharedPreferences("de.obretia.userprefs", Context.MODE_PRIVATE);
        assertEquals(PHONE, prefs.getString("de.obretia.phonenumber", null));
        assertEquals(PW, prefs.getString("de.obretia.pw", null));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.credit_title), pager.getAdapter().getPageTitle(0));
        assertEquals(main.getString(R.string.urls), pager.getAdapter().getPageTitle(3));
        // views[i] is the view expected on page i, so this array must stay in page order; its
        // length drives the loop.
        int[] views = {R.id.credit_details, R.id.contract_listView, R.id.user_name_txt, R.id.url_listView,
                R.id.help_listView, R.id.webView};
        for (int page = 0; page < views.length; page++) {
            showPage(main, page);
            assertNotNull("page " + page, main.findViewById(views[page]));
        }
    }
}
