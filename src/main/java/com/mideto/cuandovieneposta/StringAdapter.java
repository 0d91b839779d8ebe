/*
 * Shows a list of strings as rows in the same row layout as the line list and highlights the row
 * at selectedPosition. Tapping a row calls MainActivity.onItemClicked with that row's position, so
 * the context must be a MainActivity. items is used as passed in, and allItems holds a copy of the
 * starting entries.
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

public class StringAdapter extends BaseAdapter
{
    Context context;
    List<String> items;
    LayoutInflater inflater;
    ArrayList<String> allItems;
    int selectedPosition;

    public StringAdapter(Context context, List<String> items, int initialPos) 
    {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);

        this.allItems = new ArrayList<String>();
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
    public View getView(final int position, View convertView, ViewGroup parent) 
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
        holder.title.setText(items.get(position));

        // Set on every bind, because a recycled row may still carry the other color.
        convertView.setBackgroundColor( (position == selectedPosition) ? 0xFFDFDFDF : 0xEAEFEFEF );

        // position is final and captured at bind time; since each bind sets a new listener, a
        // recycled row reports the position it now shows.
        convertView.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View arg0) 
            {
            	((MainActivity)context).onItemClicked(position, false);
            }
        });

        return convertView;
    }
}
