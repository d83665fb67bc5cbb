/*
 * Backs an autocomplete recipient field. The Filter from getFilter searches the list copied at
 * construction and publishes its matches into filtered, which getCount and getItem read in place
 * of the ArrayAdapter's own items. Android's Filter runs performFiltering on a worker thread and
 * publishResults on the UI thread, which swaps the list and refreshes the view. Picking a
 * suggestion writes its value into the field.
 */
package com.veldaren.rocketl.customcontent.productivity.email.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.veldaren.rocketl.customcontent.productivity.email.vo.Contact;
import com.veldaren.rocketl.customcontent.productivity.email.vo.Recipient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Suggests the recipients whose name or address contains the typed text; filtered holds the shown ones. */
public class ContactsAdapter extends ArrayAdapter<Recipient> {
    private final List<Recipient> all;
    public List<Recipient> filtered = new ArrayList<>();

    public ContactsAdapter(Context context, int resource, List<Recipient> recipients) {
        super(context, resource);
        // A copy, so later additions or removals in the caller's list do not change the
        // suggestions.
        all = new ArrayList<>(recipients);
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Recipient getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Recipient> found = new ArrayList<>();
                // Typing " Ann " becomes "ann" whatever the device language, since Locale.ROOT is
                // used; null or blank input gives no suggestions.
                String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                if (!typed.isEmpty()) {
                    for (Recipient r : all) {
                        String name = r instanceof Contact && ((Contact) r).getName() != null ? ((Contact) r).getName() : "";
                        if (name.toLowerCase(Locale.ROOT).contains(typed) || String.valueOf(r.getValue()).contains(typed)) found.add(r);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = (List<Recipient>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A picked suggestion puts its value into the field, not its name.
                return ((Recipient) resultValue).getValue();
            }
        };
    }
}
