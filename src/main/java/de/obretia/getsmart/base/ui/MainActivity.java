/*
 * Fills a ViewPager with six pages: getItem builds each page's fragment by its position, and
 * getPageTitle titles it from TITLES.
 */
package de.obretia.getsmart.base.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.obretia.getsmart.base.R;

/**
 * the main screen: one page a fragment, titled from strings
 */
public class MainActivity extends SherlockFragmentActivity {

    /**
     * Page count and order come from this array: getCount returns its length and getItem maps each
     * position to a fragment, so adding a page means changing both. The last two entries repeat
     * help_title.
     */
    private static final int[] TITLES = {R.string.credit_title, R.string.credit_options, R.string.user_info,
            R.string.urls, R.string.help_title, R.string.help_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_tabs);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
    }

    class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return CreditFragment.newInstance();
                case 1:
                    return ContractFragment.newInstance();
                case 2:
                    return UserInfoFragment.newInstance();
                case 3:
                    return LinkFragment.newInstance();
                case 4:
                    return HelpFragment.newInstance();
                default:
                    // Position 5, the last of the six, reaches default.
                    return HelpWebView.newInstance();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: position 4 gives the plain help title, and position 5 gives the same title
            // plus " (Web)".
            String title = getString(TITLES[position]);
            // the FAQ list and the FAQ web page share the help title
            return position == 5 ? title + " (Web)" : title;
        }
    }
}
