package com.mideto.cuandovieneposta;

/**
 * Holds a marker reference together with an integer index.
 */
public class MarkerInfo
{
	public com.google.android.gms.maps.model.i marker;
	public int                        index;
	
	MarkerInfo(com.google.android.gms.maps.model.i inMarker, int inIndex)
	{
		marker = inMarker;
		index  = inIndex;
	}
}
