package com.mideto.cuandovieneposta;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.j;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Runs on the UI thread. It merges the new stops and the removed ids into markers, which is kept
 * in ascending stop id order. All three lists must be ascending for the single pass to work.
 */
class ArrivalRunnable implements Runnable {
	final ArrivalTask task;
	List<StopInfo> arrivals;
	List<Integer> existingStopIds;

	ArrivalRunnable(ArrivalTask task, List<StopInfo> arrivals, List<Integer> existingStopIds) {
		this.task = task;
		this.arrivals = arrivals;
		this.existingStopIds = existingStopIds;
	}


	@Override
	public void run() {
		Iterator<StopInfo> iterator = arrivals.iterator();
		Iterator<Integer> existingIterator = existingStopIds.iterator();
		StopInfo stopInfo = new StopInfo();
		if (iterator.hasNext())
			stopInfo = iterator.next();
		int idToRemove = -1;
		if (existingIterator.hasNext())
			idToRemove = existingIterator.next();
		ListIterator<MarkerInfo> markerIterator = task.activity.markers.listIterator();

		// Borro o agrego las nuevas paradas a los marcadores que ya tengo
		while (markerIterator.hasNext()) {
			MarkerInfo markerInfo = markerIterator.next();
			if (markerInfo.index == idToRemove) {
				task.activity.markerDetails.remove(markerInfo.marker.a());
				markerIterator.remove();
				markerInfo.marker.d();
				idToRemove = -1;
				if (existingIterator.hasNext())
					idToRemove = existingIterator.next();
				continue;
			}
			// Inserts every new stop with a smaller id before this marker, so the list stays
			// sorted.
			if (stopInfo.position != -1 && markerInfo.index > stopInfo.position) {
				markerIterator.previous();
				while (markerInfo.index > stopInfo.position) {
					j markerOptions = new j();
					markerOptions.a(new LatLng(stopInfo.latitude, stopInfo.longitude));
					markerOptions.b(task.hostActivity.removeDuplicateIds(stopInfo.description));
					markerOptions.a(stopInfo.name);
					markerOptions.a(com.google.android.gms.maps.model.b_2.a(
							MainActivity.lineIcons.get(task.activity.currentLine)[Integer.parseInt(stopInfo.routes)]));
					com.google.android.gms.maps.model.i marker = task.activity.map.a(markerOptions);
					markerIterator.add(new MarkerInfo(marker, stopInfo.position));
					task.activity.markerDetails.put(marker.a(),
							new String[]{stopInfo.code, stopInfo.codeGo, stopInfo.lines, stopInfo.routes});
					if (iterator.hasNext())
						stopInfo = iterator.next();
					else {
						// -1 marks the new-stop list as used up, both for this loop and for the
						// tail below.
						stopInfo.position = -1;
						break;
					}
				}
				markerIterator.next();
			}
		}

		// Agrego el resto de las paradas si quedaron nuevas
		if (stopInfo.position != -1) {
			boolean first = false;
			do {
				if (first)
					stopInfo = iterator.next();
				else
					first = true;
				j markerOptions = new j();
				markerOptions.a(new LatLng(stopInfo.latitude, stopInfo.longitude));
				markerOptions.b(task.hostActivity.removeDuplicateIds(stopInfo.description));
				markerOptions.a(stopInfo.name);
				markerOptions.a(com.google.android.gms.maps.model.b_2.a(
						MainActivity.lineIcons.get(task.activity.currentLine)[Integer.parseInt(stopInfo.routes)]));
				com.google.android.gms.maps.model.i marker = task.activity.map.a(markerOptions);
				MarkerInfo markerInfo = new MarkerInfo(marker, stopInfo.position);
				task.activity.markerDetails.put(marker.a(),
						new String[]{stopInfo.code, stopInfo.codeGo, stopInfo.lines, stopInfo.routes});
				markerIterator.add(markerInfo);
			} while (iterator.hasNext());
		}
	}
}
