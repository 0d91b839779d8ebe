/*
 * Fills one view, inflated once from the given layout id, with two strings from each marker and
 * returns it from a(); b() returns null.
 */
package com.mideto.cuandovieneposta;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class InfoWindowAdapter implements com.google.android.gms.maps.c.a_2
{
    private final View   _view;

    InfoWindowAdapter(Activity act, int id)
    {
        // This single view serves every marker, so each call to a() overwrites the text set by the
        // previous one.
        _view = act.getLayoutInflater().inflate(id, null);
    }

    @Override
    public View a(com.google.android.gms.maps.model.i marker)
    {
        // Set the title and snippet strings.
    	((TextView)_view.findViewById(R.id.title)).setText(marker.c());
    	((TextView)_view.findViewById(R.id.snippet)).setText(marker.b());
    	
    	return _view;
    }

    @Override
    public View b(com.google.android.gms.maps.model.i marker)
    {
        return null;
    }
}
