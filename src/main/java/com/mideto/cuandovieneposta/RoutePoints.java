/*
 * Holds two lists of {lat, lng} pairs: forward for the first route id given to queryRoutePoints,
 * backward for the second. Lists are kept as passed, not copied.
 */
package com.mideto.cuandovieneposta;

import java.util.ArrayList;

public class RoutePoints
{
	ArrayList<float[]> forward;
	ArrayList<float[]> backward;

    public RoutePoints(ArrayList<float[]> forward, ArrayList<float[]> backward) 
    {
        this.forward = forward;
        this.backward = backward;
    }

    public ArrayList<float[]> getForward() {
        return forward;
    }
    
    public ArrayList<float[]> getBackward() {
        return backward;
    }
}
