/*
 * Applies one round of stop changes to the marker list, merging in ascending stop id order. It
 * takes the new stops and removed ids worked out by ArrivalTask. Through task.activity it edits
 * markers and markerDetails together, so every marker added or dropped also adds or drops its
 * markerDetails entry. The merge relies on markers, newStops and removedStopIds all being sorted
 * by stop id.
 */
package com.mideto.cuandovieneposta;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.j;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

class ArrivalRunnable implements Runnable {
	final ArrivalTask task;
	List<StopInfo> newStops;
	List<Integer> removedStopIds;

	ArrivalRunnable(ArrivalTask task, List<StopInfo> newStops, List<Integer> removedStopIds) {
		this.task = task;
		this.newStops = newStops;
		this.removedStopIds = removedStopIds;
	}


	@Override
	public void run() {
		Iterator<StopInfo> iterator = newStops.iterator();
		Iterator<Integer> removedIterator = removedStopIds.iterator();
		StopInfo stopInfo = new StopInfo();
		if (iterator.hasNext())
			stopInfo = iterator.next();
		// -1 here, and in stopInfo.id below, means nothing is pending on that side.
		int idToRemove = -1;
		if (removedIterator.hasNext())
			idToRemove = removedIterator.next();
		ListIterator<MarkerInfo> markerIterator = task.activity.markers.listIterator();

		// Borro o agrego las nuevas paradas a los marcadores que ya tengo
		while (markerIterator.hasNext()) {
			MarkerInfo markerInfo = markerIterator.next();
			// Removed ids come in the same order as the markers, so holding one pending id at a
			// time is enough.
			if (markerInfo.stopId == idToRemove) {
				task.activity.markerDetails.remove(markerInfo.marker.a());
				markerIterator.remove();
				markerInfo.marker.d();
				idToRemove = -1;
				if (removedIterator.hasNext())
					idToRemove = removedIterator.next();
				continue;
			}
			// New stops with smaller ids than this marker go in front of it. Example: markers 4
			// and 9 with new stops 6 and 7; at marker 9 the iterator steps back, adds 6 and 7
			// before 9, and steps forward past 9 again.
			if (stopInfo.id != -1 && markerInfo.stopId > stopInfo.id) {
				markerIterator.previous();
				while (markerInfo.stopId > stopInfo.id) {
					j markerOptions = new j();
					markerOptions.a(new LatLng(stopInfo.latitude, stopInfo.longitude));
					markerOptions.b(task.hostActivity.removeDuplicateIds(stopInfo.lines));
					markerOptions.a(stopInfo.name);
					markerOptions.a(com.google.android.gms.maps.model.b_2.a(
							MainActivity.lineIcons.get(task.activity.currentLine)[Integer.parseInt(stopInfo.direction)]));
					com.google.android.gms.maps.model.i marker = task.activity.map.a(markerOptions);
					markerIterator.add(new MarkerInfo(marker, stopInfo.id));
					task.activity.markerDetails.put(marker.a(),
							new String[]{stopInfo.code, stopInfo.codeGo, stopInfo.routeId, stopInfo.direction});
					if (iterator.hasNext())
						stopInfo = iterator.next();
					else {
						// Marks the input as used up by writing to the last StopInfo of newStops,
						// which already has its marker.
						stopInfo.id = -1;
						break;
					}
				}
				// Moves the cursor back past the marker that started the insertion, so the outer
				// loop does not visit it twice.
				markerIterator.next();
			}
		}

		// Agrego el resto de las paradas si quedaron nuevas
		if (stopInfo.id != -1) {
			boolean first = false;
			do {
				if (first)
					stopInfo = iterator.next();
				else
					first = true;
				j markerOptions = new j();
				markerOptions.a(new LatLng(stopInfo.latitude, stopInfo.longitude));
				markerOptions.b(task.hostActivity.removeDuplicateIds(stopInfo.lines));
				markerOptions.a(stopInfo.name);
				markerOptions.a(com.google.android.gms.maps.model.b_2.a(
						MainActivity.lineIcons.get(task.activity.currentLine)[Integer.parseInt(stopInfo.direction)]));
				com.google.android.gms.maps.model.i marker = task.activity.map.a(markerOptions);
				MarkerInfo markerInfo = new MarkerInfo(marker, stopInfo.id);
				task.activity.markerDetails.put(marker.a(),
						new String[]{stopInfo.code, stopInfo.codeGo, stopInfo.routeId, stopInfo.direction});
				markerIterator.add(markerInfo);
			} while (iterator.hasNext());
		}
	}
}
