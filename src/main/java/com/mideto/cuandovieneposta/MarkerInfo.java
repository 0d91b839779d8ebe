package com.mideto.cuandovieneposta;

/**
 * Holds a marker reference together with its stop id.
 */
public class MarkerInfo
{
	public com.google.android.gms.maps.model.i marker;
	public int                        stopId;
	
	MarkerInfo(com.google.android.gms.maps.model.i inMarker, int inStopId)
	{
		marker = inMarker;
		stopId = inStopId;
	}
}
