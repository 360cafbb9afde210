/*
 * Shows the user's profile: name, street, city, email, phone and birth date. When the shared
 * DataHandler already holds a User, onActivityCreated fills the text views from it; otherwise
 * getUser starts loader 2, a POST to a client-data URL built from the phone number and password
 * kept in the private preferences. onLoadFinished parses the XML reply, caches the User and the
 * balance in DataHandler, then posts message 0 and, on failure, message 1 to the handler, which
 * hides the progress holder, destroys the loader and shows an error dialog. The progress holder's
 * visibility doubles as the flag that a request is still outstanding.
 */
package de.obretia.getsmart.base.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.RequestLoader;
import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.data.RequestHolder;
import de.obretia.getsmart.base.data.User;
import de.obretia.getsmart.base.data.XMLHELPER;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserInfoFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<RequestLoader.RESTResponse> {
    /**
     * Loader id shared by getUser, the handler, onPause and showError; destroying this id is how
     * each of those paths ends a request.
     */
    private static final int LOADER_USERINFO = 2;
    private static final String ARGS_PARAMS = "de.obretia.getmobile.ARGS_PARAMS";
    private static final String ARGS_URI = "de.obretia.getmobile.ARGS_URI";
    private TextView phoneView;
    private TextView cityView;
    private TextView streetView;
    private TextView emailView;
    private TextView birthView;
    private TextView userName;

    /**
     * Progress view: onCreateLoader shows it, the handler hides it, and onResume reads its
     * visibility to tell whether a request was cut off.
     */
    View pg_holder;

    /**
     * Runs on the main looper, so loader teardown and the error dialog happen after onLoadFinished
     * has returned instead of inside the callback. Message 0 marks a finished load; message 1,
     * built by initHandler, carries the error text under the key "error".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message can arrive after the fragment has been detached, and without an activity
            // there is no loader manager or dialog host to use.
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 0:
                    getActivity().getSupportLoaderManager().destroyLoader(LOADER_USERINFO);
                    pg_holder.setVisibility(View.GONE);
                    break;
                case 1:
                    pg_holder.setVisibility(View.GONE);
                    // showError also destroys the loader, so the destroy on the next line repeats
                    // it for the same id.
                    showError(msg.getData().getString("error"));
                    getActivity().getSupportLoaderManager().destroyLoader(LOADER_USERINFO);
                    break;
                default:
                    break;
            }
        }
    };

    public static UserInfoFragment newInstance() {
        UserInfoFragment f = new UserInfoFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_userinfo, null);
        userName = (TextView) view.findViewById(R.id.user_name_txt);
        streetView = (TextView) view.findViewById(R.id.user_street);
        cityView = (TextView) view.findViewById(R.id.user_city);
        emailView = (TextView) view.findViewById(R.id.user_email);
        phoneView = (TextView) view.findViewById(R.id.user_phone);
        birthView = (TextView) view.findViewById(R.id.user_birthdate);

        pg_holder = view.findViewById(R.id.pg_holder);

        return view;
    }

    private void getUser() {
        // A missing phone number falls back to "123" and a missing password to an empty string;
        // both values go into the request URL itself.
        SharedPreferences pref = getActivity().getSharedPreferences("de.obretia.userprefs", Context.MODE_PRIVATE);
        Uri loginUri = Uri.parse(RequestHolder.getClientDataUrl(pref.getString("de.obretia.phonenumber", "123"), pref.getString("de.obretia.pw", "")));
        Bundle loadArgs = new Bundle();
        loadArgs.putParcelable(ARGS_URI, loginUri);
        // The key is stored with a null value so that onCreateLoader's containsKey check passes;
        // the loader then receives null params.
        loadArgs.putParcelable(ARGS_PARAMS, null);
        // initLoader reuses a loader that already exists under this id, so calling getUser while a
        // request is running, for example from refresh, starts no second request.
        getActivity().getSupportLoaderManager().initLoader(LOADER_USERINFO, loadArgs, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any running request; the progress holder stays visible, so onResume can start it
        // again.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_USERINFO);
    }

    @Override
    public void onResume() {
        super.onResume();
        // a request that onPause cut off starts again
        if (pg_holder.getVisibility() == View.VISIBLE)
            getUser();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // use cached user data if already loaded
        if (DataHandler.getInstance().getUser() == null) {
            getUser();
        } else {
            User u = DataHandler.getInstance().getUser();
            userName.setText(u.getUname());
            streetView.setText(u.getStreet());
            cityView.setText(u.getCity());
            emailView.setText(u.getEmail());
            phoneView.setText(u.getPhone());
            birthView.setText(u.getBirth());
        }
    }

    @Override
    public Loader<RequestLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        // Shown before the loader exists and stays visible until the handler hides it.
        pg_holder.setVisibility(View.VISIBLE);
        RequestLoader loader = null;
        // Without both keys no loader is built and null is returned.
        if (args != null && args.containsKey(ARGS_URI) && args.containsKey(ARGS_PARAMS)) {
            Uri action = args.getParcelable(ARGS_URI);
            Bundle params = args.getParcelable(ARGS_PARAMS);
            loader = new RequestLoader(getActivity(), RequestLoader.HTTPVerb.POST, action, params);
        }
        return loader;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            getUser();
        }
        // Returns true for every item, not only refresh, so each selection that reaches this
        // fragment counts as handled.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh_menu, menu);
    }

    @Override
    public void onLoadFinished(Loader<RequestLoader.RESTResponse> restResponseLoader, RequestLoader.RESTResponse data) {
        int code = data.getCode();
        String response = data.getData();

        // Sent before any parsing, so success and failure alike end with the loader destroyed and
        // the progress hidden; on failure initHandler queues message 1 behind it.
        handler.sendEmptyMessage(0);

        // Each field starts empty, so a reply that lacks a tag leaves that view blank rather than
        // null.
        String uname = "";
        String street = "";
        String city = "";
        String email = "";
        String phone = "";
        String birth = "";

        if (code == 200) {
            try {
                XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = xppf.newPullParser();
                xpp.setInput(new StringReader(response));

                String status = null;
                String errtext = null;
                String code_tmp = null;

                // One pass over all start tags; each known tag is read into its slot, and a
                // repeated tag overwrites or appends as shown below.
                while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        String tagName = xpp.getName();
                        if (tagName.equals(XMLHELPER.XML_TAG_STATE)) {
                            status = XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.XML_TAG_BALANCE)) {
                            // The balance is cached as soon as its tag is seen, even if the status
                            // later turns out to be an error.
                            DataHandler.getInstance().setBalance(XMLHELPER.readText(xpp));
                        } else if (tagName.equals(XMLHELPER.XML_TAG_CODE)) {
                            code_tmp = XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.ERROR_TEXT)) {
                            errtext = XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.ANREDE)) {
                            // The salutation replaces uname instead of appending, so it must come
                            // before first and last name: salutation A, first name B and last name
                            // C in that order give "A\nB C", but a salutation after them would
                            // leave only "A\n".
                            uname = XMLHELPER.readText(xpp) + "\n";
                        } else if (tagName.equals(XMLHELPER.VORNAME)) {
                            uname = uname + XMLHELPER.readText(xpp) + " ";
                        } else if (tagName.equals(XMLHELPER.NAME)) {
                            uname = uname + XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.STRASSE)) {
                            // Street and city follow the same pattern: street then house number
                            // gives e.g. "Main St 5", postal code then town gives e.g. "12345
                            // Town"; the first tag of each pair resets the value.
                            street = XMLHELPER.readText(xpp) + " ";
                        } else if (tagName.equals(XMLHELPER.HNR)) {
                            street = street + XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.PLZ)) {
                            city = XMLHELPER.readText(xpp) + " ";
                        } else if (tagName.equals(XMLHELPER.STADT)) {
                            city = city + XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.FON)) {
                            phone = XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.EMAIL)) {
                            email = XMLHELPER.readText(xpp);
                        } else if (tagName.equals(XMLHELPER.GEBURTSDATUM)) {
                            birth = XMLHELPER.readText(xpp);
                        }
                    }
                }
                // Only a status equal to OK caches and shows the data; ERROR raises a dialog, and
                // any other status ends with just the message 0 cleanup.
                if (status != null) {
                    if (status.equals(XMLHELPER.OK)) {
                        User u = new User();
                        u.setUname(uname);
                        u.setBirth(birth);
                        u.setCity(city);
                        u.setEmail(email);
                        u.setStreet(street);
                        u.setPhone(phone);
                        // Cached in the singleton so that onActivityCreated of a later instance
                        // can skip the request.
                        DataHandler.getInstance().setUser(u);

                        userName.setText(uname);
                        streetView.setText(street);
                        cityView.setText(city);
                        emailView.setText(email);
                        phoneView.setText(phone);
                        birthView.setText(birth);
                    } else if (status.equals(XMLHELPER.ERROR)) {
                        if (errtext != null) {
                            // The server's code and text are joined with a space, e.g. code 17 and
                            // text T give "17 T".
                            initHandler(code_tmp + " " + errtext);
                        } else {
                            initHandler("Es ist ein Fehler aufgetreten");
                        }
                    }
                } else {
                    initHandler("Es ist ein Fehler aufgetreten");
                }
            } catch (XmlPullParserException xppe) {
                initHandler("Fehler " + (xppe.getMessage() != null ? xppe.getMessage() : "parser"));
            } catch (IOException ioe) {
                initHandler("Fehler " + (ioe.getMessage() != null ? ioe.getMessage() : "IO"));
            }
        } else {
            // With code 0 the response body itself is shown as the error text; any other non-200
            // code, or 0 without a body, gets the generic message.
            if (code == 0 && response != null) {
                initHandler(response);
            } else {
                initHandler("Es ist ein Fehler aufgetreten");
            }
        }
    }

    /**
     * Nothing to release, since the fragment keeps no reference to the loader's result.
     */
    @Override
    public void onLoaderReset(Loader<RequestLoader.RESTResponse> restResponseLoader) {

    }

    /**
     * Queues message 1 so showError runs from the handler after the current callback; the text
     * travels in the message's data bundle under "error".
     */
    private void initHandler(String errmsg) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("error", errmsg);
        msg.setData(bundle);

        msg.what = 1;
        handler.sendMessage(msg);
    }

    private void showError(String msg) {
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_USERINFO);
        // The cast requires the host activity to be a SherlockFragmentActivity.
        ErrorDialogFragment.showDialog((SherlockFragmentActivity) getActivity(), msg, "EUSER");
    }
}
