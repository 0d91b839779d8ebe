/*
 * Runs on the Timer thread to work out which stop markers must change after the map view moves. It
 * queries the stops inside visibleRegion for the current line and route pair and compares their
 * ids with the ids shown last time. The new stops and removed ids then go to ArrivalRunnable on
 * the UI thread. The comparison walks both lists in step, so it relies on the cursor rows and
 * stopIds both being in ascending id order.
 */
package com.mideto.cuandovieneposta;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

class ArrivalTask extends TimerTask {
	final MainActivity activity;
	final MainActivity hostActivity;

	ArrivalTask(MainActivity activity, MainActivity hostActivity) {
		super();
		this.activity = activity;
		this.hostActivity = hostActivity;
	}


	@Override
	public void run() {
		// routes holds two rows per route: forward at 2*routeIndex and backward at 2*routeIndex+1.
		String routeId1 = activity.routes.get(activity.routeIndex * 2)[0];
		String routeId2 = activity.routes.get(activity.routeIndex * 2 + 1)[0];
		// Obtengo las paradas dentro de la región visible
		activity.stopCursor = activity.stopDb.queryStops(activity.visibleRegion.d.latitude, activity.visibleRegion.d.longitude,
				activity.visibleRegion.c_3.latitude, activity.visibleRegion.c_3.longitude, activity.currentLine, routeId1, routeId2);
		activity.stopCursor.moveToFirst();
		List<Integer> updatedStopIds = new LinkedList<Integer>();
		Iterator<Integer> iterator = activity.stopIds.iterator();
		int idCurrent = -1;
		int firstId = -1;
		if (iterator.hasNext())
			firstId = iterator.next();
		int idListPosition = 0;
		// false means idCurrent matched a cursor stop, so stepping past it must not report it as
		// removed.
		boolean moveToNext = true;
		List<StopInfo> newMarkers = new LinkedList<StopInfo>();
		List<Integer> removedIds = new LinkedList<Integer>();

		// Itero sobre las paradas en pantalla y las nuevas
		if (activity.lineChanged) {
			// Cambio de recorrido
			activity.lineChanged = false;
			// A line change drops every shown stop and empties the old list, so idListSize is 0
			// and every cursor row counts as new. The cast needs stopIds to be a LinkedList.
			removedIds = (List<Integer>) ((LinkedList) activity.stopIds).clone();
			activity.stopIds.clear();
		}
		else {
			// Mismo recorrido
			idCurrent = firstId;
		}
		int idListSize = activity.stopIds.size();
		// An empty cursor skips this loop, and the tail loop below then reports every shown id as
		// removed.
		while (!activity.stopCursor.isAfterLast()) {
			int stopId = activity.stopCursor.getInt(0);

			// Detecto paradas que estaban pero ya no están
			while (idListPosition < idListSize && idCurrent < stopId) {
				if (moveToNext)
					removedIds.add(idCurrent);

				if (iterator.hasNext())
					idCurrent = iterator.next();
				++idListPosition;
				moveToNext = true;
			}
			// Detecto paradas que no estaban y ahora están
			if (idListPosition >= idListSize || idCurrent > stopId) {
				StopInfo thisMarker = new StopInfo();
				thisMarker.id = activity.stopCursor.getInt(0);
				thisMarker.lines = activity.stopCursor.getString(1);
				thisMarker.latitude = activity.stopCursor.getFloat(2);
				thisMarker.longitude = activity.stopCursor.getFloat(3);
				thisMarker.name = activity.stopCursor.getString(4);
				thisMarker.code = activity.stopCursor.getString(5);
				thisMarker.codeGo = activity.stopCursor.getString(6);
				String direction[] = hostActivity.findRouteDirection(activity.stopCursor.getString(7));
				thisMarker.routeId = direction[0];
				thisMarker.direction = direction[1];
				newMarkers.add(thisMarker);
			}
			if (idListPosition < idListSize && idCurrent == stopId) {
				moveToNext = false;
			}
			updatedStopIds.add(stopId);
			activity.stopCursor.moveToNext();
		}
		activity.stopCursor.close();
		while (idListPosition < idListSize) {
			// Las paradas restantes también hay que borrarlas
			if (moveToNext)
				removedIds.add(idCurrent);

			if (iterator.hasNext())
				idCurrent = iterator.next();
			++idListPosition;
			moveToNext = true;
		}
		// The new list, in cursor order, becomes the baseline for the next run.
		activity.stopIds = updatedStopIds;

		hostActivity.runOnUiThread(new ArrivalRunnable(this, newMarkers, removedIds));
	}
}
