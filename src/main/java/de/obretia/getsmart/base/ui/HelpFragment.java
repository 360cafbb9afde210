/*
 * Shows a list of help questions. onActivityCreated attaches a QuestionsAdapter to the list and
 * starts a QuestionLoader on the hosting activity's loader manager, and the loaded list is handed
 * to the adapter.
 */
package de.obretia.getsmart.base.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.data.Question;
import de.obretia.getsmart.base.data.QuestionLoader;
import de.obretia.getsmart.base.ui.adapters.QuestionsAdapter;

import java.util.List;

public class HelpFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<Question>> {

    /**
     * Registered on the activity's loader manager, so this id shares one id space with every other
     * user of that manager.
     */
    private static final int LOADER_QUESTIONS = 5;

    private String mContent = "???";

    ListView list;
    QuestionsAdapter adapter;

    public static HelpFragment newInstance(){
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
         super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_layout, null);
        list = (ListView)view.findViewById(R.id.help_listView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        adapter = new QuestionsAdapter(getActivity());
        list.setAdapter(adapter);

        // The adapter has to exist before this call, because a loader that already holds data
        // delivers it into onLoadFinished right away.
        this.getActivity().getSupportLoaderManager().initLoader(LOADER_QUESTIONS, null, this);
    }

    @Override
    public Loader<List<Question>> onCreateLoader(int id, Bundle args) {
        // The id and arguments are ignored; a new QuestionLoader is built each time.
        return new QuestionLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Question>> loader, List<Question> data) {
        // Replaces the adapter's whole list with each delivered result.
        adapter.setQuestionList(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Question>> loader) {

    }
}
