/*
 * Shows one option, looked up by a code from saved state or the intent, and lets the user order or
 * cancel it after typing the password again. A click on the button runs attemptPW, which checks
 * the typed password against the stored one. On a match, sendOptionRequest starts a POST loader
 * whose URL carries a "del" or "set" action. onLoadFinished reads the XML reply. Every UI reaction
 * then goes through the handler: message 1 closes the progress dialog, 2 shows the success dialog
 * and 3 shows an error dialog.
 */
package de.obretia.getsmart.base.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.RequestLoader;
import de.obretia.getsmart.base.data.DataHandler;
import de.obretia.getsmart.base.data.Option;
import de.obretia.getsmart.base.data.RequestHolder;
import de.obretia.getsmart.base.data.XMLHELPER;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity is its own loader callback, and one fixed loader id holds the single option
 * request.
 */
public class CreditOptionActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<RequestLoader.RESTResponse> {

    /**
     * Stays null when the code is not in DataHandler's list; in that case the button gets no click
     * listener.
     */
    Option opt;
    EditText pwField;
    Button send;

  /**
   * Keys of the loader argument bundle; onCreateLoader builds a loader only when both keys are
   * present, even though ARGS_PARAMS holds null.
   */
  private static final String ARGS_URI = "de.obretia.getmobile.ARGS_URI";
  private static final String ARGS_PARAMS = "de.obretia.getmobile.ARGS_PARAMS";

    /**
     * Destroyed in onPause and again after each response, so the next initLoader call builds a
     * fresh request rather than handing back the finished one.
     */
    private static final int LOADER_SET_OPTIONS = 101;

    TextView contractDesc;
    TextView contractName;
    /**
     * Key of the shown option; it is kept in onSaveInstanceState so a recreated activity shows the
     * same option.
     */
    String code;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.contractoption);

        contractDesc = (TextView)findViewById(R.id.c_contract_desc);

        contractName = (TextView) findViewById(R.id.contract_name);

        pwField = (EditText)findViewById(R.id.contract_pw);
        send = (Button)findViewById(R.id.contract_button);

        // Consumes the enter or contract_pw editor action without sending anything; only the
        // button starts a request.
        pwField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.contract_pw || id == EditorInfo.IME_NULL) {
                    return true;
                }
                return false;
            }
        });



        // Saved state wins over the intent so that recreation keeps the option that was shown.
        if(savedInstanceState != null && savedInstanceState.containsKey("code"))
            code = savedInstanceState.getString("code");
         else
            code = getIntent().getStringExtra("code");

        opt = DataHandler.getInstance().getOptionFromList(code);
        if(opt != null){
            contractName.setText(opt.getName());
            contractDesc.setText(""+opt.getDescription());

            // An active option offers cancellation and an inactive one offers ordering;
            // sendOptionRequest and showMsg make the same choice.
            send.setText(opt.isActive() ? getString(R.string.del_contract) : getString(R.string.get_contract));

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptPW();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("code", code);
    }

    /**
     * Checks that the field is not empty, then compares its text with the stored password; only a
     * match sends the request, and a mismatch shows a toast.
     */
    private void attemptPW(){
        pwField.setError(null);

        String pw = pwField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty field gets an error marker and focus, and nothing is compared.
        if(TextUtils.isEmpty(pw)){
            pwField.setError(getString(R.string.error_field_required));
            focusView = pwField;
            cancel = true;

        }

        if(cancel) {
           focusView.requestFocus();
        }
        else{
            SharedPreferences prefs = getSharedPreferences("de.obretia.userprefs", MODE_PRIVATE);
            // When no password is stored, the typed text is compared with this fixed default.
            String tmpPW = prefs.getString("de.obretia.pw", "qeewqeftgglfke??&&&&&&ljwetkljgvmrrog");

            if(pw.equals(tmpPW))
                sendOptionRequest();
            else
                Toast.makeText(this, "Falsches Passwort", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Destroying here drops a pending request; its result is not delivered when the activity comes
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getSupportLoaderManager().destroyLoader(LOADER_SET_OPTIONS);
    }

    /**
     * The URL is built from the stored phone number, the stored password (empty if unset), the
     * option code and an action chosen from the current state: active gives "&action=del",
     * inactive gives "&action=set".
     */
    private void sendOptionRequest(){
          SharedPreferences prefs = getSharedPreferences("de.obretia.userprefs", MODE_PRIVATE);

          String s = opt.isActive() ? "&action=del" : "&action=set";
          Uri sendOptionUri = Uri.parse(RequestHolder.getOrderOptionUrl(prefs.getString("de.obretia.phonenumber", ""), prefs.getString("de.obretia.pw", ""), code, s));
          Bundle args = new Bundle();
          args.putParcelable(ARGS_URI, sendOptionUri);
          // The key must exist, even with a null value, to pass the containsKey check in
          // onCreateLoader.
          args.putParcelable(ARGS_PARAMS, null);

          // If a loader with this id is still running, initLoader reuses it, so a second tap does
          // not send a second request.
          getSupportLoaderManager().initLoader(LOADER_SET_OPTIONS, args, this);
    }

    /**
     * Shows the progress dialog under tag "COA", which message 1 later dismisses. Arguments
     * without both keys give a null loader.
     */
    @Override
    public Loader<RequestLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        RequestLoader loaderResponse = null;
        if (args != null && args.containsKey(ARGS_URI) && args.containsKey(ARGS_PARAMS)) {
            //start RequestLoader
            ProgressDialogFragment.showDialog(this, R.string.msg_send_optionrequest, "COA");

            Uri action = args.getParcelable(ARGS_URI);
            Bundle params = args.getParcelable(ARGS_PARAMS);

            Log.i("msp", "create");
            loaderResponse = new RequestLoader(this, RequestLoader.HTTPVerb.POST,action, params);

        }
        return loaderResponse;

    }

    @Override
    public void onLoadFinished(Loader<RequestLoader.RESTResponse> restResponseLoader, RequestLoader.RESTResponse response) {
        // Sent first, so the progress dialog closes and the loader is destroyed whatever the
        // outcome.
        handler.sendEmptyMessage(1);

        // This local holds the HTTP status and hides the option code field inside this method.
        int code = response.getCode();
        final String data = response.getData();

        Log.i("msp", "d " + data);

        switch(code){
            // A state tag read before the action tag fills login, and one read after it fills
            // action; the request counts as done only when both equal XMLHELPER.OK.
            case 200:{
                String login = null;
                String action = null;

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(data));
                    String tmpValue = "";

                    // a <status> before <action> is the login state, after it the action state
                    boolean inLogin = true;
                    int eventType = -1;
                    while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            String name = xpp.getName();

                            // A later login tag switches back, so the next state tag counts as the
                            // login state again.
                            if (name.equals(XMLHELPER.XML_TAG_LOGIN)) {
                                inLogin = true;
                                continue;
                            } else if (name.equals(XMLHELPER.XML_TAG_STATE)) {
                                tmpValue = XMLHELPER.readText(xpp);
                                if (inLogin) {
                                    login = tmpValue;
                                } else {
                                    action = tmpValue;
                                }

                                continue;
                            } else if (name.equals(XMLHELPER.XML_TAG_BALANCE)) {
                                // Stores the balance in DataHandler as a side effect of the reply.
                                DataHandler.getInstance().setBalance(XMLHELPER.readText(xpp));
                                continue;
                            } else if (name.equals(XMLHELPER.XML_TAG_CODE)) {
                                XMLHELPER.readText(xpp);
                                continue;
                            } else if (name.equals(XMLHELPER.ERROR_TEXT)) {
                                XMLHELPER.readText(xpp);
                                continue;
                            } else if (name.equals(XMLHELPER.XML_TAG_ACTION)) {
                                inLogin = false;
                                continue;
                            }
                        }
                    }
                }catch(IOException e){
                    Log.i("msp", "IOOOOOOOOOOOOOOO"+(e!=null?e.getMessage():""));
                    e.printStackTrace();
                }
                catch(XmlPullParserException e){
                    Log.i("msp", "PUUUUUUUUUUUUUUUUULLLLLLLLLLLLL");
                    e.printStackTrace();
                }

                if(login != null &&  login.equals(XMLHELPER.OK) && action != null && action.equals(XMLHELPER.OK)){
                   handler.sendEmptyMessage(2);
                }
                else{
                     // Message 3 without a bundle, so the handler shows its built-in default text.
                     handler.sendEmptyMessage(3);
                }

            }break;
            // Status 0 shows the reply data itself as the error text, or the default message when
            // there is no data.
            case 0:{
                if(data != null){
                    initHandler(data);
                }else{
                    initHandler(getString(R.string.msg_error_default));
                }

            }break;
            default:{
                initHandler(getString(R.string.msg_error_default));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<RequestLoader.RESTResponse> restResponseLoader) {
    }

    /**
     * Wraps the text under key "error" in message 3 for the handler.
     */
    private void initHandler(String errmsg){
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("error", errmsg);
        msg.setData(bundle);
        msg.what = 3;
        handler.sendMessage(msg);
    }

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity.
     * Messages from one callback are handled in order, so message 1 always runs before the 2 or 3
     * that follows it.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:{
                    getSupportLoaderManager().destroyLoader(LOADER_SET_OPTIONS);
                    ProgressDialogFragment.dismissDialog(CreditOptionActivity.this, "COA");
                }break;
                case 2:{
                    showMsg();
                }break;
                case 3:{
                   showError(msg.getData().getString("error", "Es ist ein Fehler aufgetreten"));
                }break;

            }
        }
    };

    /**
     * Shows the error dialog under tag "ESENDOPT"; the loader is destroyed again first.
     */
    private void showError(String msg){
       getSupportLoaderManager().destroyLoader(LOADER_SET_OPTIONS);
       ErrorDialogFragment.showDialog(this, msg, "ESENDOPT");
    }

    /**
     * Title and text follow the option's state at this moment. Pressing OK closes the dialog and
     * finishes the activity.
     */
    private void showMsg(){
        getSupportLoaderManager().destroyLoader(LOADER_SET_OPTIONS);

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(opt.isActive() ?  getString(R.string.del_contract) : getString(R.string.get_contract));
        ab.setMessage(opt.isActive() ?  getString(R.string.msg_action_del) : getString(R.string.msg_action_set));
        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                CreditOptionActivity.this.finish();
            }
        });

        ab.create();
        ab.show();
    }

}
