/*
 * Maps a list of Question objects to ListView rows, each row showing one question and its answer.
 * Until setQuestionList is called the adapter reports zero rows; each new list replaces the old
 * one and redraws the view.
 */
package de.obretia.getsmart.base.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.data.Question;

import java.util.List;

public class QuestionsAdapter extends BaseAdapter {
    Context ctx;
    List<Question> questions;

    public QuestionsAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public void setQuestionList(List<Question> l) {
        questions = l;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return questions == null ? 0 : questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions == null ? null : questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A row is inflated only when the ListView passes no view to reuse; a reused row gets both
        // texts set again, so no old text remains.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.helplist_item, parent, false);
        }

        // getCount is 0 while the list is null, and the ListView only asks for positions below the
        // count.
        Question question = questions.get(position);

        ((TextView) v.findViewById(R.id.help_question)).setText(question.getQuestion());
        ((TextView) v.findViewById(R.id.help_answer)).setText(question.getAnswer());

        return v;
    }
}
