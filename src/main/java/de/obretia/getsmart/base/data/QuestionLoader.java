/*
 * Reads the FAQ entries from an XML asset on a background thread with a pull parser and returns
 * them as a list of Question objects. Like RequestLoader, it keeps the delivered list and hands it
 * back on later starts instead of parsing again.
 */
package de.obretia.getsmart.base.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * loads the FAQ from the bundled assets/questions.xml
 */
public class QuestionLoader extends AsyncTaskLoader<List<Question>> {

    private static final String QUESTIONS_FILE = "questions.xml";

    private List<Question> questions;

    public QuestionLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (questions != null)
            deliverResult(questions);
        else
            forceLoad();
    }

    @Override
    public List<Question> loadInBackground() {
        List<Question> list = new ArrayList<Question>();
        try {
            InputStream in = getContext().getAssets().open(QUESTIONS_FILE);
            try {
                XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
                xpp.setInput(in, "UTF-8");
                Question question = null;
                // Each question tag starts a new entry, added to the list at once; an answer tag
                // fills the latest entry. So a question without an answer keeps a null answer, and
                // an answer before the first question is dropped.
                while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        String name = xpp.getName();
                        if (name.equals(XMLHELPER.XML_TAG_QUESTION)) {
                            question = new Question();
                            question.setQuestion(XMLHELPER.readText(xpp));
                            list.add(question);
                        } else if (name.equals(XMLHELPER.XML_TAG_ANSWER) && question != null) {
                            question.setAnswer(XMLHELPER.readText(xpp));
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void deliverResult(List<Question> data) {
        questions = data;
        super.deliverResult(data);
    }
}
