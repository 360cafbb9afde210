/*
 * Binds a list of Link objects to rows showing each link's name, URL and description; setLinkList
 * swaps in a new list by reference, which must be an ArrayList because of the cast, and asks the
 * view to redraw.
 */
package de.obretia.getsmart.base.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.data.Link;

import java.util.ArrayList;
import java.util.List;

public class LinkAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<Link> urls;

    public LinkAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public void setLinkList(List<Link> l) {
        Log.i("msp", "URL");
        urls = (ArrayList<Link>) l;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, as before the first setLinkList call, counts as empty.
        return urls == null ? 0 : urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls == null ? null : urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as is; all three texts are overwritten below, so no values from
        // an earlier link remain.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.linklist_item, parent, false);
        }

        Link link = urls.get(position);

        ((TextView) v.findViewById(R.id.link_name)).setText(link.getName());
        ((TextView) v.findViewById(R.id.link_url)).setText(link.getUrl());
        ((TextView) v.findViewById(R.id.link_desc)).setText(link.getDescription());

        return v;
    }
}
