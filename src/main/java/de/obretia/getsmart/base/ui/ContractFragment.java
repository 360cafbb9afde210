/*
 * Shows the account's options in a list, loading them from the server once and caching them in
 * DataHandler for later views. initLoader builds the request from stored credentials and starts a
 * loader. onLoadFinished passes the XML to getOptionList, which fills Option objects and the
 * cached balance, and then hands the list to the adapter. Results and errors go through a Handler
 * that destroys the loader and hides the progress view, so a later refresh starts a new request
 * rather than reusing the finished loader. The click listener given to the adapter opens
 * CreditOptionActivity.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.RequestLoader;
import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.data.Option;
import de.obretia.getsmart.base.data.RequestHolder;
import de.obretia.getsmart.base.data.XMLHELPER;
import de.obretia.getsmart.base.ui.adapters.ContractAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContractFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<RequestLoader.RESTResponse> {


    ContractAdapter adapter;
    ListView list;
    private View pg_holder;

    /**
     * Loader id on the activity's shared loader manager; CreditFragment uses a different id, so
     * the two fragments' requests do not collide.
     */
    private static final int LOADER_CONTRACTS = 4;
    private static final String ARGS_URI = "de.obretia.getmobile.ARGS_URI";
    private static final String ARGS_PARAMS = "de.obretia.getmobile.ARGS_PARAMS";

    public static ContractFragment newInstance(){
        ContractFragment fragment = new ContractFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    /**
     * Passes the clicked view's tag as the code extra; the tag is cast to String, so a tag of any
     * other type throws ClassCastException.
     */
    View.OnClickListener onAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), CreditOptionActivity.class);
            i.putExtra("code", (String)v.getTag());
            startActivity(i);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_contractoptions, null);
        list = (ListView)view.findViewById(R.id.contract_listView);
        pg_holder = view.findViewById(R.id.pg_holder);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ContractAdapter(getActivity(), onAddClick);
        list.setAdapter(adapter);
        // A list already cached in DataHandler is shown without a request; the server is asked
        // only when none is cached.
        if(DataHandler.getInstance().getOptions() == null)
            initLoader();
        else
            adapter.setOptionList(DataHandler.getInstance().getOptions());

    }


    /**
     * initializing the loader for option list
     */
    private void initLoader() {

        // Credentials come from the private preferences file, with the defaults shown used when
        // nothing is stored.
        SharedPreferences prefs = getActivity().getSharedPreferences("de.obretia.userprefs", Context.MODE_PRIVATE);
        Uri optionsUri = Uri.parse(RequestHolder.getCreditOptionUrl(prefs.getString("de.obretia.phonenumber", "123"), prefs.getString("de.obretia.pw", "")));

        Bundle bl = new Bundle();
        bl.putParcelable(ARGS_URI, optionsUri);
        // The key is stored even though its value is null, because onCreateLoader requires both
        // keys to be present.
        bl.putParcelable(ARGS_PARAMS, null);

        // initLoader reuses an existing loader with this id without calling onCreateLoader, which
        // is why the handler destroys the loader after every result.
        getActivity().getSupportLoaderManager().initLoader(LOADER_CONTRACTS, bl, this);

    }

    @Override
    public Loader<RequestLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        // The progress view is shown here and hidden by the handler; without both keys no loader
        // is built and null is returned.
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
    public void onLoadFinished(Loader<RequestLoader.RESTResponse> restResponseLoader, RequestLoader.RESTResponse data) {
        int code = data.getCode();
        String xml = data.getData();

        // Queued before any error message, so the loader is destroyed and progress hidden first;
        // errors posted below or from getOptionList are handled after it.
        handler.sendEmptyMessage(0);
        if(code == 200) {
            ArrayList<Option> ol = getOptionList(data.getData());
            if(ol != null && ol.size() > 0) {
                DataHandler.getInstance().setOptions(ol);
                adapter.setOptionList(ol);
            }
            else if(ol != null) {
                    if(code == 0 && xml != null) {
                        initHandler(xml);
                    }
                    else {
                        initHandler(getString(R.string.msg_error_default));
                    }

            }
        }
        else {
            // With code 0, the response text itself is shown as the error.
            if(code == 0 && xml != null) {
                initHandler(xml);
            }
            else {
                initHandler(getString(R.string.msg_error_default));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<RequestLoader.RESTResponse> restResponseLoader) {

    }

    /**
     * Returns true for every item, handled or not; refresh reloads even when options are cached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            initLoader();
        }

        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh_menu, menu);
    }



    /**
     * Parses the response into options and stores the balance in DataHandler. inLogin tracks
     * whether the parser is still in the login part: there, a code is kept for the error message
     * and a status is read but dropped. After the first option tag, both belong to the current
     * Option. An option is added when its beschreibung element is read, not at its end tag.
     */
    private ArrayList<Option> getOptionList(String xml) {
        ArrayList<Option> ol = new ArrayList<Option>();
        String txt = null;
        String code = null;
        try {
            XmlPullParserFactory f = XmlPullParserFactory.newInstance();
            f.setNamespaceAware(true);
            XmlPullParser xpp = f.newPullParser();
            Option option = null;
            boolean inLogin = true;
            xpp.setInput(new StringReader(xml));

            while(xpp.next() != XmlPullParser.END_DOCUMENT){
                if(xpp.getEventType() == XmlPullParser.START_TAG){
                    String name = xpp.getName();
                    if(name.equals(XMLHELPER.XML_TAG_LOGIN)){
                        inLogin = true;
                    }
                    else if(name.equals(XMLHELPER.XML_TAG_STATE)){
                        String state = XMLHELPER.readText(xpp);
                        if(!inLogin)
                            option.setActive(state.equalsIgnoreCase(XMLHELPER.OPT_ACTIVE));
                    }
                    else if(name.equals(XMLHELPER.XML_TAG_BALANCE)){
                        String balance = XMLHELPER.readText(xpp);
                        DataHandler.getInstance().setBalance(balance);
                    }
                    else if(name.equals(XMLHELPER.XML_TAG_CODE)){
                        if(inLogin)
                            code = XMLHELPER.readText(xpp);
                        else
                            option.setCode(XMLHELPER.readText(xpp));
                    }
                    else if(name.equals(XMLHELPER.ERROR_TEXT))
                        txt = XMLHELPER.readText(xpp);
                    else if(name.equals(XMLHELPER.XML_TAG_OPTION)) {
                        inLogin = false;
                        option = new Option();
                    }

                    if(name.equals(XMLHELPER.NAME))
                        option.setName(XMLHELPER.readText(xpp));
                    else if(name.equals(XMLHELPER.XML_TAG_OPT_DESC)) {
                        option.setDescription(XMLHELPER.readText(xpp));
                        ol.add(option);
                    }
                }

            }

        } catch (IOException e) {
            Log.i("msp", "IOOOOOOOOOOOOOOO" + (e != null ? e.getMessage() : ""));
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            Log.i("msp", "PUUUUUUUUUUUUUUUUULLLLLLLLLLLLL");
            e.printStackTrace();
        }

        // When no option was found but errortext was, code and text are posted together, so code
        // 12 and text x give "12 x". Returning null tells onLoadFinished not to post a second
        // error.
        if(ol.size() == 0 && txt != null) {
            // syserror
            initHandler(code + " " + txt);
            ol = null;
        }
        return ol;
    }

    /**
     * Sends what 1 with the message under the error key, for the handler below.
     */
    private void initHandler(String errmsg) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("error", errmsg);
        msg.setData(bundle);
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /*
    Handler
     */
    private Handler handler = new Handler(){
        // Runs on the Looper of the thread that created the fragment and returns early once the
        // fragment is detached and getActivity() is null. 0 ends a request; 1 also shows the
        // error.
        @Override
        public void handleMessage(Message msg) {
            if(getActivity() == null)
                return;
            switch (msg.what){
                case 0:
                    getActivity().getSupportLoaderManager().destroyLoader(LOADER_CONTRACTS);
                    pg_holder.setVisibility(View.GONE);
                    break;
                case 1:
                    getActivity().getSupportLoaderManager().destroyLoader(LOADER_CONTRACTS);
                    showError(msg.getData().getString("error"));
                    pg_holder.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Destroys the loader again before showing the dialog, with EOPT passed as given.
     */
    private void showError(String msg){
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_CONTRACTS);
        ErrorDialogFragment.showDialog((SherlockFragmentActivity)getActivity(), msg, "EOPT");
    }
}
