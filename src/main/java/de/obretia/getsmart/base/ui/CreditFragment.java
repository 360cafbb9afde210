/*
 * Shows the stored balance and phone number and lets the user enter a 16-character code, which is
 * dialled through a call intent. A refresh posts the stored credentials to the credit URL through
 * a loader. onLoadFinished then reads status, balance and error text from the XML, caches the
 * balance in DataHandler and shows it. A Handler hides progress, destroys the loader after each
 * result and shows error dialogs, while onPause and onResume drop and restart a pending request.
 * When the TelephonyManager reports no phone type, the code entry is hidden.
 */
package de.obretia.getsmart.base.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.RequestLoader;
import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.data.RequestHolder;
import de.obretia.getsmart.base.data.XMLHELPER;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CreditFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<RequestLoader.RESTResponse> {


    private static final String ARGS_URI = "de.obretia.getmobile.ARGS_URI";
    private static final String ARGS_PARAMS = "de.obretia.getmobile.ARGS_PARAMS";
    /**
     * Loader id on the activity's shared loader manager, distinct from ContractFragment's.
     */
    private static final int LOADER_RELOAD = 6;

    private TextView balanceText;
    private TextView phoneNum;
    private Button callBtn;
    private View pg_holder;
    private View cr_holder;
    private EditText balanceEdit;
    private TextView no_sim;


    public static CreditFragment newInstance(){
        CreditFragment fragment =  new CreditFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Balance cached by an earlier response; when none is cached, the text view is not set.
        String balance = DataHandler.getInstance().getBalance();
        if(balance != null)
            balanceText.setText(balance);
        SharedPreferences prefs = getActivity().getSharedPreferences("de.obretia.userprefs", Context.MODE_PRIVATE);
        phoneNum.setText(prefs.getString("de.obretia.phonenumber", "-"));


        TelephonyManager tMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio, so the entry area is hidden and
        // no_sim is shown. The button listener is attached only in the other branch.
        if(tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
            cr_holder.setVisibility(View.GONE);
            no_sim.setVisibility(View.VISIBLE);
        }
        else {
            cr_holder.setVisibility(View.VISIBLE);
            no_sim.setVisibility(View.GONE);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attemptCode();
                }
            });
        }

    }


    /**
     * An empty field gets an error and focus. Beyond that only the length is checked, and anything
     * other than 16 characters shows a toast instead of a call.
     */
    public void attemptCode() {
        // Reset errors.
        balanceEdit.setError(null);

        String code = balanceEdit.getText().toString();

        boolean cancel = false;
        View focusView = null;


        // Check that a code was entered.
        if (TextUtils.isEmpty(code)) {
            balanceEdit.setError(getString(R.string.error_field_required));
            focusView = balanceEdit;
            cancel = true;
        }

        if(cancel)
            focusView.requestFocus();
        else {
            if(code.length() == 16) {
                // The # is percent-encoded as %23 because a bare # would be parsed as the start of
                // the URI fragment. For code 1234567890123456 the URI is
                // tel:*104*1234567890123456%23. ACTION_CALL places the call directly and needs the
                // CALL_PHONE permission.
                String s = Uri.encode("#");
                String uriString = "*104*"+code+s;
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+uriString));
                startActivityForResult(intent, 1);
            }
            else
                Toast.makeText(getActivity(), "bitte 16stellige Nummer eingeben ", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shown and the field cleared for any result code; the result itself is not inspected.
        Toast.makeText(getActivity(), "Ihre Anfrage wurde gesendet, bitte aktuallisieren Sie ggf. die Ansicht ", Toast.LENGTH_LONG).show();
        balanceEdit.setText("");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_credit, null);
        phoneNum = (TextView)view.findViewById(R.id.credit_phone_no);
        balanceText = (TextView)view.findViewById(R.id.credit_details);
        callBtn = (Button)view.findViewById(R.id.call_btn);
        balanceEdit = (EditText)view.findViewById(R.id.balance_edit);
        cr_holder = view.findViewById(R.id.credit_load_holder);
        no_sim = (TextView)view.findViewById(R.id.no_sim_txt);
        pg_holder = view.findViewById(R.id.pg_holder);

        return view;
    }

    @Override
    public Loader<RequestLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        pg_holder.setVisibility(View.VISIBLE);
        RequestLoader rl = null;
        if (args != null && args.containsKey(ARGS_URI) && args.containsKey(ARGS_PARAMS)) {
            Uri action = args.getParcelable(ARGS_URI);
            Bundle bl = args.getParcelable(ARGS_PARAMS);
            rl = new RequestLoader(getActivity(), RequestLoader.HTTPVerb.POST, action, bl);
        }
        return rl;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            refreshView();
        }

        return true;
    }

    private void refreshView(){
        SharedPreferences prefs = getActivity().getSharedPreferences("de.obretia.userprefs", Context.MODE_PRIVATE);
        // Same setup as ContractFragment, except that the phone number defaults to an empty
        // string. ARGS_PARAMS is stored as null so that onCreateLoader finds both keys.
        Uri balanceUri = Uri.parse(RequestHolder.getCreditUrl(prefs.getString("de.obretia.phonenumber", ""), prefs.getString("de.obretia.pw", "")));

        Bundle bl = new Bundle();
        bl.putParcelable(ARGS_URI, balanceUri);
        bl.putParcelable(ARGS_PARAMS, null);

        // An existing loader with this id is reused without onCreateLoader, so the handler
        // destroys it after each result to let the next refresh start a new request.
        getActivity().getSupportLoaderManager().initLoader(LOADER_RELOAD, bl, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any running request when leaving the screen. The progress view stays visible, and
        // onResume uses that to restart the request.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_RELOAD);

    }

    @Override
    public void onResume() {
        super.onResume();
        // a request that onPause cut off starts again
        if(pg_holder.getVisibility() == View.VISIBLE)
            refreshView();
    }

    @Override
    public void onLoadFinished(Loader<RequestLoader.RESTResponse> restResponseLoader, RequestLoader.RESTResponse data) {

        int code = data.getCode();
        String xml = data.getData();

        // Posted before any error, so progress is hidden first; error messages (what 2) do not
        // hide it themselves and rely on this one being queued ahead.
        handler.sendEmptyMessage(1);
        if(code == 200) {
            try {
                XmlPullParserFactory f = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = f.newPullParser();

                xpp.setInput(new StringReader(xml));
                String txt = null;
                String state = null;

                while(xpp.next() != XmlPullParser.END_DOCUMENT){
                    if(xpp.getEventType() == XmlPullParser.START_TAG){
                        String name = xpp.getName();
                        if(name.equals(XMLHELPER.XML_TAG_STATE)){
                            state = XMLHELPER.readText(xpp);
                        }
                        else if(name.equals(XMLHELPER.XML_TAG_BALANCE)){
                            String balance = XMLHELPER.readText(xpp);
                            DataHandler.getInstance().setBalance(balance);

                        }
                        else if(name.equals(XMLHELPER.XML_TAG_CODE)){
                            // The code element's text is read and discarded.
                            XMLHELPER.readText(xpp);
                        }
                        else if(name.equals(XMLHELPER.ERROR_TEXT))
                            txt = XMLHELPER.readText(xpp);
                    }
                }
                // Status ok shows the balance held in DataHandler, which may be from an earlier
                // response if this one had no guthaben. Status error shows errortext or the
                // default message, any other status shows nothing, and a missing status is an
                // error. For <status>ok</status><guthaben>5</guthaben> the view shows 5.
                if(state != null) {
                    if (state.equals(XMLHELPER.OK) && DataHandler.getInstance().getBalance() != null) {
                        balanceText.setText(DataHandler.getInstance().getBalance());
                    } else if(state.equals(XMLHELPER.ERROR)) {
                        if(txt != null)
                            initHandler(txt);
                        else
                            initHandler("Es ist ein Fehler aufgetreten");
                    }
                }
                else {
                    initHandler("Es ist ein Fehler aufgetreten");
                }
            }catch (XmlPullParserException e) {
                // Parser and I/O failures show the exception message, or a fallback word when it
                // has none.
                initHandler("Fehler " + (e.getMessage() != null ? e.getMessage() : "parser"));
            } catch (IOException e) {
                initHandler("Fehler " + (e.getMessage() != null ? e.getMessage() : "IO"));
            }
        }
        else {
            // With code 0, the response text itself is shown.
            if(code == 0 && xml != null) {
                initHandler(xml);
            }
            else {
                initHandler("Es ist ein Fehler aufgetreten");
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<RequestLoader.RESTResponse> restResponseLoader) {

    }

    /*
   Handler
    */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Returns once the fragment is detached. what 1 ends a request and hides progress;
            // what 2 shows the error dialog and destroys the loader, which showError has already
            // done.
            if(getActivity() == null)
                return;
            switch (msg.what){
                case 1:
                    getActivity().getSupportLoaderManager().destroyLoader(LOADER_RELOAD);
                    pg_holder.setVisibility(View.GONE);
                    break;
                case 2:
                    showError(msg.getData().getString("error"));
                    getActivity().getSupportLoaderManager().destroyLoader(LOADER_RELOAD);
                    break;
            }
        }
    };

    /**
     * Sends what 2 with the message under the error key.
     */
    private void initHandler(String errmsg) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("error", errmsg);
        msg.setData(bundle);
        msg.what = 2;
        handler.sendMessage(msg);
    }

    private void showError(String msg){
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_RELOAD);
        ErrorDialogFragment.showDialog((SherlockFragmentActivity)getActivity(), msg, "ECREDIT");
    }

}
