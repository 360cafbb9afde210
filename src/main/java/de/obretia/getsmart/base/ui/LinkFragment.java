/*
 * Shows a list of links fetched from the server. When the fragment starts, it uses the list cached
 * in DataHandler, or fetches one if nothing is cached; the refresh menu item fetches again.
 * getLinks starts a POST RequestLoader, and onLoadFinished turns the XML reply into Link objects,
 * caches them and shows them. Progress and errors go through the handler, and pg_holder's
 * visibility marks a request still running, which onResume starts again.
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
import de.obretia.getsmart.base.data.Link;
import de.obretia.getsmart.base.data.RequestHolder;
import de.obretia.getsmart.base.data.XMLHELPER;
import de.obretia.getsmart.base.ui.adapters.LinkAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LinkFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<RequestLoader.RESTResponse> {

    /**
     * Registered on the hosting activity's loader manager, not the fragment's own.
     */
    private static final int LOADER_LINKS = 3;

    ListView list;

    LinkAdapter adapter;
    /**
     * Visible while a request runs; onResume also reads it as the sign of an unfinished request.
     */
    View pg_holder;

    private static final String ARGS_URI = "de.obretia.getmobile.ARGS_URI";
    private static final String ARGS_PARAMS = "de.obretia.getmobile.ARGS_PARAMS";




    public static LinkFragment newInstance(){
        LinkFragment fragment = new LinkFragment();
        return fragment;
    }

    /**
     * Reports every item as handled, not only refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_refresh){
            getLinks();
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh_menu, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_linkfragment, null);
        list = (ListView)view.findViewById(R.id.url_listView);

        pg_holder = view.findViewById(R.id.pg_holder);
        return view;
    }

    private void getLinks(){
        SharedPreferences prefs = getActivity().getSharedPreferences("de.obretia.userprefs", Context.MODE_PRIVATE);
        // Falls back to "123" for the phone number and to empty for the password when they are not
        // stored.
        Uri linkUri = Uri.parse(RequestHolder.getLinksUrl(prefs.getString("de.obretia.phonenumber", "123"), prefs.getString("de.obretia.pw", "")));
        Bundle args = new Bundle();
        args.putParcelable(ARGS_URI, linkUri);
        args.putParcelable(ARGS_PARAMS, null);

        // The loader is destroyed after each result and in onPause, so each call normally starts a
        // fresh request; a loader still running is reused.
        getActivity().getSupportLoaderManager().initLoader(LOADER_LINKS, args, this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // A cached list is shown without a network request; only a null cache triggers one.
        if(DataHandler.getInstance().getLinks() == null){
             getLinks();
        }
        else{
             adapter = new LinkAdapter(getActivity());
             adapter.setLinkList(DataHandler.getInstance().getLinks());
             list.setAdapter(adapter);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // A pending response is dropped here, and onResume starts the request again.
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_LINKS);
    }

    @Override
    public void onResume(){
        super.onResume();
        // a request that onPause cut off starts again
        if(pg_holder.getVisibility() == View.VISIBLE)
            getLinks();
    }

    /**
     * Builds Links from the order of tags: a link tag starts a new Link, the name and ANDROID tags
     * fill it, and the description tag fills it and adds it to the list. For example, link, name
     * "A", android "u", description "d" gives one Link. State, code and error texts are skipped,
     * and the balance is saved to DataHandler.
     */
    private ArrayList<Link> getLinkList(String data){
        ArrayList<Link> tmpList = new ArrayList<Link>();
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            factory.setNamespaceAware(true);

            Link link = null;
            xpp.setInput(new StringReader(data));

            int eventType = -1;
            while((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG){
                    String name = xpp.getName();
                    if(name.equals(XMLHELPER.XML_TAG_STATE)){
                        XMLHELPER.readText(xpp);
                    }
                    else if(name.equals(XMLHELPER.XML_TAG_BALANCE)){
                        DataHandler.getInstance().setBalance(XMLHELPER.readText(xpp));
                    }
                    else if(name.equals(XMLHELPER.XML_TAG_CODE)){
                        XMLHELPER.readText(xpp);
                    }
                    else if(name.equals(XMLHELPER.ERROR_TEXT)){
                        XMLHELPER.readText(xpp);
                    }
                    else if(name.equals(XMLHELPER.XML_TAG_LINK)){
                        link = new Link();
                    }

                     // This is a separate if chain, so the link tag itself is also checked here
                     // and matches nothing.
                     if(name.equals(XMLHELPER.XML_TAG_NAME)){
                        link.setName(XMLHELPER.readText(xpp));
                     }
                     else if(name.equals(XMLHELPER.ANDROID)){
                        // The URL comes from the tag named by XMLHELPER.ANDROID.
                        link.setUrl(XMLHELPER.readText(xpp));
                     }
                     else if(name.equals(XMLHELPER.XML_TAG_DESCRIPTION)){
                         link.setDescription(XMLHELPER.readText(xpp));
                         tmpList.add(link);
                     }
                }
            }
        }catch(IOException e){
            Log.i("msp", "IOOOOOOOOOOOOOOO"+(e!=null?e.getMessage():""));
            e.printStackTrace();
            // After an error, the Links collected so far are still returned, and onLoadFinished
            // shows them if there are any.
            initHandler("Fehler beim Laden der Daten");

        }
        catch(XmlPullParserException e){
            Log.i("msp", "PUUUUUUUUUUUUUUUUULLLLLLLLLLLLL");
            e.printStackTrace();
            initHandler("Fehler beim Laden der Daten");
        }

        return tmpList;
    }

    @Override
    public Loader<RequestLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        RequestLoader loaderResponse = null;
        if (args != null && args.containsKey(ARGS_URI) && args.containsKey(ARGS_PARAMS)) {
            //start RequestLoader
            pg_holder.setVisibility(View.VISIBLE);

            final Uri action = args.getParcelable(ARGS_URI);
            final Bundle params = args.getParcelable(ARGS_PARAMS);

            loaderResponse = new RequestLoader(getActivity(), RequestLoader.HTTPVerb.POST,action, params);

        }
        return loaderResponse;
    }

    @Override
    public void onLoadFinished(Loader<RequestLoader.RESTResponse> restResponseLoader, RequestLoader.RESTResponse response) {
        int code = response.getCode();
        String data = response.getData();

        // Message 1 hides the progress view and destroys the loader before the reply is handled.
        handler.sendEmptyMessage(1);

        switch(code){
            case 200:{
                if(data != null){
                    ArrayList<Link> tmpList = getLinkList(data);

                    // An empty result leaves the cache and the shown list unchanged and reports no
                    // error.
                    if(tmpList != null &&tmpList.size() > 0){
                        DataHandler.getInstance().setLinks(tmpList);

                        adapter = new LinkAdapter(getActivity());
                        adapter.setLinkList(tmpList);
                        list.setAdapter(adapter);
                    }

                }else{
                   initHandler("Fehler beim Laden der Daten");
                }
            }break;
            // Status 0 shows the reply data itself as the error text, or the default text when
            // there is no data.
            case 0:{
                if(data != null){
                   initHandler(data);
                }else{
                   initHandler("Fehler beim Laden der Daten");
                }
            }break;
            default:{
                initHandler("Fehler beim Laden der Daten");
            }
        }
    }

    /**
     * Message 2 carries the text under key "error".
     */
    private void initHandler(String errmsg){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("error", errmsg);
        msg.setData(bundle);
        msg.what = 2;
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
           // Returns when the fragment is detached, since the activity calls below would then
           // fail.
           if(getActivity() == null)
               return;
           switch(msg.what){
               case 1:{
                   getActivity().getSupportLoaderManager().destroyLoader(LOADER_LINKS);
                   pg_holder.setVisibility(View.GONE);
               }break;
               case 2:{
                   // Message 2 hides the progress view in the same way as message 1, then shows
                   // the error dialog.
                   getActivity().getSupportLoaderManager().destroyLoader(LOADER_LINKS);
                   pg_holder.setVisibility(View.GONE);
                   showError(msg.getData().getString("error"));
               }break;
           }
        }
    };

    @Override
    public void onLoaderReset(Loader<RequestLoader.RESTResponse> restResponseLoader) {

    }

    private void showError(String msg){
        getActivity().getSupportLoaderManager().destroyLoader(LOADER_LINKS);
        // The cast needs the host activity to be a SherlockFragmentActivity; the dialog uses tag
        // "ELINK".
        ErrorDialogFragment.showDialog((SherlockFragmentActivity)getActivity(), msg, "ELINK");
    }
}
