/*
 * Binds a list of Option objects to contract list rows, each showing name, description, a checkbox
 * for whether the option is active and one of two image buttons. Both buttons share the listener
 * given to the constructor and carry the option's code as their tag, which is how that listener
 * learns which option was clicked. The list changes only through setOptionList, which also
 * triggers a redraw.
 */
package de.obretia.getsmart.base.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import de.obretia.getsmart.base.R;
import de.obretia.getsmart.base.data.Option;

import java.util.ArrayList;
import java.util.List;

public class ContractAdapter extends BaseAdapter {
    Context ctx;
    ArrayList<Option> options;
    View.OnClickListener onAddClick;

    /**
     * Leaves onAddClick null, so the row buttons get no click listener.
     */
    public ContractAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public ContractAdapter(Context ctx, View.OnClickListener onAddClick) {
        this.ctx = ctx;
        this.onAddClick = onAddClick;
    }

    public void setOptionList(List<Option> l) {
        // The list is kept by reference, not copied, and must be an ArrayList or the cast throws
        // ClassCastException; null is accepted and counts as empty.
        options = (ArrayList<Option>) l;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public Object getItem(int position) {
        return options == null ? null : options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Rows are recycled, so every widget below is set on each call to overwrite values left
        // from an earlier option.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.contractlist_item, parent, false);
        }

        Option opt = options.get(position);

        ((TextView) v.findViewById(R.id.contract_add_option_txt)).setText(opt.isActive() ? "abbestellen" : "bestellen");

        ImageButton removeBtn = (ImageButton) v.findViewById(R.id.contract_remove_option_btn);
        ImageButton addBtn = (ImageButton) v.findViewById(R.id.contract_add_option_btn);

        addBtn.setOnClickListener(onAddClick);
        removeBtn.setOnClickListener(onAddClick);

        // The tag is the only link from a click back to its option.
        addBtn.setTag(opt.getCode());
        removeBtn.setTag(opt.getCode());

        CheckBox cb = (CheckBox) v.findViewById(R.id.contract_cb);
        cb.setChecked(opt.isActive());

        // An active option shows the add-id button and hides the remove-id one, an inactive option
        // the reverse, so exactly one button is visible per row.
        if (opt.isActive()) {
            removeBtn.setVisibility(View.GONE);
            addBtn.setVisibility(View.VISIBLE);
            cb.setText("hab ich");
        } else if (!opt.isActive()) {
            removeBtn.setVisibility(View.VISIBLE);
            addBtn.setVisibility(View.GONE);
            cb.setText("hab ich nicht");
        }

        ((TextView) v.findViewById(R.id.contract_desc)).setText(opt.getDescription());
        ((TextView) v.findViewById(R.id.contract_textview)).setText(opt.getName());

        return v;
    }
}
