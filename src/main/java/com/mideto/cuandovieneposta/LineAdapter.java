/*
 * Shows LineItem names as list rows and narrows them by typed text. items is the list passed in
 * and filter edits it in place, while allItems is a private copy of the starting entries that
 * filter rebuilds from. Tapping a row passes its shown name to MainActivity.onLineClicked, so the
 * context must be a MainActivity.
 */
package com.mideto.cuandovieneposta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LineAdapter extends BaseAdapter
{
    Context context;
    ArrayList<LineItem> allItems;
    List<LineItem> items;
    LayoutInflater inflater;
    /**
     * Compared with positions in the current, possibly filtered, items, so after filtering the
     * highlight follows the index, not the item.
     */
    int selectedPosition;

    public LineAdapter(Context context, List<LineItem> items, int initialPos) 
    {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);

        this.allItems = new ArrayList<LineItem>();
        this.allItems.addAll(items);
        
        this.selectedPosition = initialPos;
    }

    public class ViewHolder 
    {
        TextView title;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        final ViewHolder holder;
        if (convertView == null) 
        {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.line_row, null);

            // Locate the TextView in line_row.xml
            holder.title = convertView.findViewById(R.id.mainTitle);

            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Capture position and set to the TextViews
        holder.title.setText(items.get(position).getName());

        // Set on every bind, because a recycled row may still carry the other color.
        convertView.setBackgroundColor( (position == selectedPosition) ? 0xFFDFDFDF : 0xEAEFEFEF );

        // A new listener is set on each bind and reads the title at click time, so a recycled row
        // reports the name it now shows.
        convertView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0) 
            {
            	((MainActivity)context).onLineClicked(holder.title.getText().toString(), false);
            }
        });

        return convertView;
    }

    // Filters the items by name
    public void filter(String charText) 
    {
        // Both sides are lowercased with the default locale, so matching ignores case; for example
        // "a6" keeps "A6" and "A60" and drops "60". An empty string restores every entry.
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0) 
        {
            items.addAll(allItems);
        } 
        else 
        {
        	for (LineItem line : allItems)
            {
                if (line.getName().toLowerCase(Locale.getDefault())
							   .contains(charText))
                {
                    items.add(line);
                }
            }
        }
        notifyDataSetChanged();
    }

}
