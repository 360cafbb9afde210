/*
 * Checks, after sign-in, that the pages of MainActivity at indexes 2 to 5 show the expected
 * content: personal data, the links list, the FAQ list and the FAQ web page. Where content is
 * filled in later, each test waits on a condition with await and then asserts the remaining values
 * directly. Several tests also check that the DataHandler singleton holds the same data as the
 * views. One test pauses and resumes the activity while requests are still open, to check that the
 * data still arrives.
 */
package de.obretia.getsmart.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.ui.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ScreensTest extends AppTest {

    @Test
    public void personalDataOfTheSignedInCustomer() throws Exception {
        // a password with a space and an ampersand goes through the URL encoded
        MainActivity main = signIn("01609876543", "s3cret & safe");
        showPage(main, 2);

        // Salutation and full name share one text view, separated by a newline. The other fields
        // are asserted without waiting, so they must be filled no later than the name.
        await(() -> text(main, R.id.user_name_txt).equals("Frau\nErika Musterfrau"));
        assertEquals("Lindenweg 5a", text(main, R.id.user_street));
        assertEquals("80331 München", text(main, R.id.user_city));
        assertEquals("erika@example.org", text(main, R.id.user_email));
        assertEquals("089 7654321", text(main, R.id.user_phone));
        assertEquals("12.08.1975", text(main, R.id.user_birthdate));
        // Checks that the parsed user is kept in the DataHandler singleton, not only shown in a
        // view.
        assertEquals("80331 München", DataHandler.getInstance().getUser().getCity());
    }

    @Test
    public void linksListed() throws Exception {
        MainActivity main = signIn(PHONE, PW);
        showPage(main, 3);
        ListView list = (ListView) main.findViewById(R.id.url_listView);

        // The adapter can still be null before the links arrive, so it is null-checked before
        // getCount.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Tarife", textIn(list, 0, R.id.link_name));
        assertEquals("https://www.example.org/tarife", textIn(list, 0, R.id.link_url));
        assertEquals("Kontakt zum Kundenservice", textIn(list, 1, R.id.link_desc));
        assertEquals(2, DataHandler.getInstance().getLinks().size());
    }

    @Test
    public void requestsCutOffByPauseStartAgainOnResume() throws Exception {
        ActivityController<MainActivity> controller = signedIn(PHONE, PW);
        MainActivity main = controller.get();
        // the personal data and links requests start, and the user leaves before they answer
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Pausing and resuming at once cuts off the open requests; the await below passes only if
        // resuming starts them again.
        controller.pause().resume();
        ListView list = (ListView) main.findViewById(R.id.url_listView);

        // A single await covers both the name and the links, so the order in which they arrive
        // does not matter.
        await(() -> text(main, R.id.user_name_txt).equals("Herr\nMax Mustermann")
                && list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @Test
    public void faqListFromBundledData() throws Exception {
        MainActivity main = signIn(PHONE, PW);
        showPage(main, 4);
        ListView list = (ListView) main.findViewById(R.id.help_listView);

        // Unlike the links list, the adapter is not null-checked here, so it must already be set
        // once page 4 is shown.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Wie lade ich mein Guthaben auf?", textIn(list, 0, R.id.help_question));
        // Index 2 is the last of the three entries.
        assertEquals("Tippen Sie auf Aktualisieren, um die aktuellen Daten vom Server zu laden.", textIn(list, 2, R.id.help_answer));
    }

    @Test
    public void faqWebPageLoadsFaqUrl() {
        MainActivity main = signIn(PHONE, PW);
        showPage(main, 5);

        WebView web = (WebView) main.findViewById(R.id.webView);
        // The shadow records the last URL passed to loadUrl, so the test can check the faq_url
        // resource without fetching the page.
        assertEquals(main.getString(R.string.faq_url), shadowOf(web).getLastLoadedUrl());
    }
}
