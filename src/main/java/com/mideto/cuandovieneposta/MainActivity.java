/*
 * Hosts the map screen for bus lines: it loads line tables and saved preferences, opens the stop
 * database, draws the chosen route of the chosen line and keeps stop markers in step with the
 * visible area. selectLine fills routes from the database in forward/backward pairs, and showRoute
 * draws one pair as two polyline series. i() schedules an ArrivalTask that diffs the visible stops
 * on a Timer thread, and ArrivalRunnable then edits the markers on the UI thread. stopIds,
 * markers, markerDetails, visibleRegion and lineChanged are shared by those steps. Setup waits
 * first for the location permission answer, which runs initializeApp, and then for the map object
 * in a(googleMap), which runs the first selectLine.
 */
package com.mideto.cuandovieneposta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.k;
import com.google.android.gms.maps.model.m;
import com.google.android.gms.maps.model.n;
import com.google.android.gms.maps.model.p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class MainActivity extends Activity implements com.google.android.gms.maps.e, com.google.android.gms.maps.c.b_2,
		com.google.android.gms.maps.c.c_2, com.google.android.gms.maps.c.d {
	/**
	 * Single timer for ArrivalTask runs; it is created in initializeApp, so it stays null until
	 * the permission answer arrives.
	 */
	private Timer updateTimer;
	/**
	 * Last scheduled task, kept so i() can cancel it before scheduling the next.
	 */
	private TimerTask arrivalTask;
	/**
	 * Written by i() on the UI thread and read by ArrivalTask on the timer thread.
	 */
	p visibleRegion;
	DatabaseHelper stopDb;
	/**
	 * Reused by selectLine for route rows and by ArrivalTask for stop rows; each closes it after
	 * its loop.
	 */
	Cursor stopCursor;
	String currentLine;
	/**
	 * Set when the line or route changes. ArrivalTask reads it, clears it, and then treats every
	 * shown stop as removed.
	 */
	boolean lineChanged;
	/**
	 * Stop ids in ascending order, matching markers. Must be a LinkedList because ArrivalTask
	 * clones it through a LinkedList cast.
	 */
	List<Integer> stopIds;
	/**
	 * Rows of {column 0, column 1} from queryRoutes, taken in pairs: row 2k is the forward side
	 * and row 2k+1 the backward side of route k. Column 0 is the id used as route id elsewhere.
	 */
	ArrayList<String[]> routes = new ArrayList<String[]>();
	/**
	 * Kept sorted by stop id by ArrivalRunnable.
	 */
	List<MarkerInfo> markers;
	/**
	 * Keyed by marker.a(); each value is {code, codeGo, routeId, direction}.
	 */
	Map<String, String[]> markerDetails;
	private static Map<String, String> lineCodes;
	/**
	 * Per line, two drawable ids, one per direction.
	 */
	static Map<String, Integer[]> lineIcons;
	/**
	 * Per line, {forward colour, backward colour}, using the shared arrays below. b() tells
	 * layouts apart by comparing against their entries, and all ten entries differ.
	 */
	private static Map<String, int[]> lineColors;
	private static final int[] normalColors = new int[]{0xffff8000, 0xffee4811};
	private static final int[] redColors = new int[]{0xffff2626, 0xfff750e6};
	private static final int[] yellowColors = new int[]{0xffc9c00d, 0xffd89b0e};
	private static final int[] purpleColors = new int[]{0xffc926ff, 0xfffd5dad};
	private static final int[] blueColors = new int[]{0xff4ca6ff, 0xff0077c7};
	private boolean locationGranted;
	private Activity hostActivity;
	com.google.android.gms.maps.c map = null;
	private PopupWindow popup;
	private ArrivalsLoader arrivalsLoader;
	/**
	 * One permit, also handed to each ArrivalsLoader; closePopup holds it while it dismisses the
	 * popup and detaches the loader.
	 */
	private final Semaphore popupLock = new Semaphore(1);
	/**
	 * One name per complete pair of route rows, so index k here matches route k in routes.
	 */
	private ArrayList<String> routeNames = new ArrayList<String>();
	/**
	 * Position of currentLine in lines_array, -1 if absent; passed to LineAdapter as the selected
	 * row.
	 */
	private int lineIndex = 0;
	/**
	 * Index of the shown route pair; saved in preferences and clamped in showRoute.
	 */
	int routeIndex = 0;

	/**
	 * routeIds is a comma list of route ids serving a stop. If the current route's forward id is in
	 * it, the result is {forwardId, "0"}; otherwise it is {backwardId, "1"}, even when neither id
	 * appears. Example: with routeIndex 1, routes.get(2)[0] = "7" and routeIds "3,7", the result
	 * is {"7", "0"}. routes needs at least 2*routeIndex+2 rows.
	 */
	String[] findRouteDirection(String routeIds) {
		String ids[] = routeIds.split(",", -1);
		List<String> idList = Arrays.asList(ids);
		String forwardId = routes.get(routeIndex * 2)[0];
		String backwardId = routes.get(routeIndex * 2 + 1)[0];
		if (idList.contains(forwardId))
			return new String[]{ forwardId, "0" };
		else
			return new String[]{ backwardId, "1" };
	}

	/**
	 * Keeps the first occurrence of each comma-separated id, in order. Splitting with limit -1
	 * keeps empty pieces, so "3,7,3,,5," gives "3,7,,5". A leading empty piece is lost because the
	 * next id replaces the empty result, so ",4" gives "4".
	 */
	String removeDuplicateIds(String idList) {
		String ids[] = idList.split(",", -1);
		HashSet<String> idsHash = new HashSet<String>();
		String idsOut = "";
		for (String id : ids) {
			if (!idsHash.contains(id)) {
				idsHash.add(id);
				if (idsOut.length() == 0)
					idsOut = id;
				else
					idsOut += "," + id;
			}
		}
		return idsOut;
	}

	/**
	 * Maps a line name to the code passed to ArrivalsLoader in a(marker); several lines map to an
	 * empty string. It has the same line names as lineIcons and lineColors.
	 */
	private void initLineCodes() {
		lineCodes = new HashMap<String, String>();
		lineCodes.put("10", "142");
		lineCodes.put("11", "149");
		lineCodes.put("12", "150");
		lineCodes.put("13", "151");
		lineCodes.put("14", "152");
		lineCodes.put("15", "153");
		lineCodes.put("16", "154");
		lineCodes.put("17", "155");
		lineCodes.put("18", "156");
		lineCodes.put("19", "157");
		lineCodes.put("20", "233");
		lineCodes.put("23", "241");
		lineCodes.put("24", "242");
		lineCodes.put("25", "243");
		lineCodes.put("27", "246");
		lineCodes.put("28", "247");
		lineCodes.put("29", "248");
		lineCodes.put("30", "249");
		lineCodes.put("31", "250");
		lineCodes.put("32", "251");
		lineCodes.put("33", "252");
		lineCodes.put("34", "253");
		lineCodes.put("35", "254");
		lineCodes.put("36", "255");
		lineCodes.put("40", "640");
		lineCodes.put("41", "664");
		lineCodes.put("42", "665");
		lineCodes.put("43", "666");
		lineCodes.put("44", "667");
		lineCodes.put("50", "257");
		lineCodes.put("51", "258");
		lineCodes.put("52", "259");
		lineCodes.put("53", "260");
		lineCodes.put("54", "261");
		lineCodes.put("60", "158");
		lineCodes.put("61", "159");
		lineCodes.put("62", "160");
		lineCodes.put("63", "161");
		lineCodes.put("64", "162");
		lineCodes.put("65", "163");
		lineCodes.put("66", "164");
		lineCodes.put("67", "165");
		lineCodes.put("68", "166");
		lineCodes.put("70", "264");
		lineCodes.put("71", "265");
		lineCodes.put("72", "266");
		lineCodes.put("73", "267");
		lineCodes.put("74", "268");
		lineCodes.put("75", "269");
		lineCodes.put("80", "270");
		lineCodes.put("81", "271");
		lineCodes.put("82", "272");
		lineCodes.put("83", "273");
		lineCodes.put("84", "274");
		lineCodes.put("85", "275");
		lineCodes.put("B60", "167");
		lineCodes.put("B61", "168");
		lineCodes.put("600", "262");
		lineCodes.put("601", "263");
		lineCodes.put("AEROBUS", "");
		lineCodes.put("B30", "");
		lineCodes.put("B50", "");
		lineCodes.put("B70", "");
		lineCodes.put("A", "");
		lineCodes.put("B", "");
		lineCodes.put("C", "");
		lineCodes.put("45", "");
	}

	/**
	 * Index 0 is the icon for direction "0" and index 1 for "1". ArrivalRunnable picks one with
	 * Integer.parseInt(direction).
	 */
	private void initLineIcons() {
		lineIcons = new HashMap<String, Integer[]>();
		lineIcons.put("10", new Integer[]{R.drawable.p10, R.drawable.p10_2});
		lineIcons.put("11", new Integer[]{R.drawable.p11, R.drawable.p11_2});
		lineIcons.put("12", new Integer[]{R.drawable.p12, R.drawable.p12_2});
		lineIcons.put("13", new Integer[]{R.drawable.p13, R.drawable.p13_2});
		lineIcons.put("14", new Integer[]{R.drawable.p14, R.drawable.p14_2});
		lineIcons.put("15", new Integer[]{R.drawable.p15, R.drawable.p15_2});
		lineIcons.put("16", new Integer[]{R.drawable.p16, R.drawable.p16_2});
		lineIcons.put("17", new Integer[]{R.drawable.p17, R.drawable.p17_2});
		lineIcons.put("18", new Integer[]{R.drawable.p18, R.drawable.p18_2});
		lineIcons.put("19", new Integer[]{R.drawable.p19, R.drawable.p19_2});
		lineIcons.put("20", new Integer[]{R.drawable.p20, R.drawable.p20_2});
		lineIcons.put("23", new Integer[]{R.drawable.p23, R.drawable.p23_2});
		lineIcons.put("24", new Integer[]{R.drawable.p24, R.drawable.p24_2});
		lineIcons.put("25", new Integer[]{R.drawable.p25, R.drawable.p25_2});
		lineIcons.put("27", new Integer[]{R.drawable.p27, R.drawable.p27_2});
		lineIcons.put("28", new Integer[]{R.drawable.p28, R.drawable.p28_2});
		lineIcons.put("29", new Integer[]{R.drawable.p29, R.drawable.p29_2});
		lineIcons.put("30", new Integer[]{R.drawable.p30, R.drawable.p30_2});
		lineIcons.put("31", new Integer[]{R.drawable.p31, R.drawable.p31_2});
		lineIcons.put("32", new Integer[]{R.drawable.p32, R.drawable.p32_2});
		lineIcons.put("33", new Integer[]{R.drawable.p33, R.drawable.p33_2});
		lineIcons.put("34", new Integer[]{R.drawable.p34, R.drawable.p34_2});
		lineIcons.put("35", new Integer[]{R.drawable.p35, R.drawable.p35_2});
		lineIcons.put("36", new Integer[]{R.drawable.p36, R.drawable.p36_2});
		lineIcons.put("40", new Integer[]{R.drawable.p40, R.drawable.p40_2});
		lineIcons.put("41", new Integer[]{R.drawable.p41, R.drawable.p41_2});
		lineIcons.put("42", new Integer[]{R.drawable.p42, R.drawable.p42_2});
		lineIcons.put("43", new Integer[]{R.drawable.p43, R.drawable.p43_2});
		lineIcons.put("44", new Integer[]{R.drawable.p44, R.drawable.p44_2});
		lineIcons.put("45", new Integer[]{R.drawable.p45, R.drawable.p45_2});
		lineIcons.put("50", new Integer[]{R.drawable.p50, R.drawable.p50_2});
		lineIcons.put("51", new Integer[]{R.drawable.p51, R.drawable.p51_2});
		lineIcons.put("52", new Integer[]{R.drawable.p52, R.drawable.p52_2});
		lineIcons.put("53", new Integer[]{R.drawable.p53, R.drawable.p53_2});
		lineIcons.put("54", new Integer[]{R.drawable.p54, R.drawable.p54_2});
		lineIcons.put("60", new Integer[]{R.drawable.p60, R.drawable.p60_2});
		lineIcons.put("61", new Integer[]{R.drawable.p61, R.drawable.p61_2});
		lineIcons.put("62", new Integer[]{R.drawable.p62, R.drawable.p62_2});
		lineIcons.put("63", new Integer[]{R.drawable.p63, R.drawable.p63_2});
		lineIcons.put("64", new Integer[]{R.drawable.p64, R.drawable.p64_2});
		lineIcons.put("65", new Integer[]{R.drawable.p65, R.drawable.p65_2});
		lineIcons.put("66", new Integer[]{R.drawable.p66, R.drawable.p66_2});
		lineIcons.put("67", new Integer[]{R.drawable.p67, R.drawable.p67_2});
		lineIcons.put("68", new Integer[]{R.drawable.p68, R.drawable.p68_2});
		lineIcons.put("70", new Integer[]{R.drawable.p70, R.drawable.p70_2});
		lineIcons.put("71", new Integer[]{R.drawable.p71, R.drawable.p71_2});
		lineIcons.put("72", new Integer[]{R.drawable.p72, R.drawable.p72_2});
		lineIcons.put("73", new Integer[]{R.drawable.p73, R.drawable.p73_2});
		lineIcons.put("74", new Integer[]{R.drawable.p74, R.drawable.p74_2});
		lineIcons.put("75", new Integer[]{R.drawable.p75, R.drawable.p75_2});
		lineIcons.put("80", new Integer[]{R.drawable.p80, R.drawable.p80_2});
		lineIcons.put("81", new Integer[]{R.drawable.p81, R.drawable.p81_2});
		lineIcons.put("82", new Integer[]{R.drawable.p82, R.drawable.p82_2});
		lineIcons.put("83", new Integer[]{R.drawable.p83, R.drawable.p83_2});
		lineIcons.put("84", new Integer[]{R.drawable.p84, R.drawable.p84_2});
		lineIcons.put("85", new Integer[]{R.drawable.p85, R.drawable.p85_2});
		lineIcons.put("600", new Integer[]{R.drawable.p600, R.drawable.p600_2});
		lineIcons.put("601", new Integer[]{R.drawable.p601, R.drawable.p601_2});
		lineIcons.put("AEROBUS", new Integer[]{R.drawable.paero, R.drawable.paero_2});
		lineIcons.put("A", new Integer[]{R.drawable.pa, R.drawable.pa_2});
		lineIcons.put("B", new Integer[]{R.drawable.pb, R.drawable.pb_2});
		lineIcons.put("C", new Integer[]{R.drawable.pc, R.drawable.pc_2});
		lineIcons.put("B30", new Integer[]{R.drawable.pb30, R.drawable.pb30_2});
		lineIcons.put("B50", new Integer[]{R.drawable.pb50, R.drawable.pb50_2});
		lineIcons.put("B60", new Integer[]{R.drawable.pb60, R.drawable.pb60_2});
		lineIcons.put("B61", new Integer[]{R.drawable.pb61, R.drawable.pb61_2});
		lineIcons.put("B70", new Integer[]{R.drawable.pb70, R.drawable.pb70_2});
	}


	/**
	 * getBestProvider is called with enabledOnly false, so it may name a provider that is switched
	 * off. A null last location leaves the map unchanged.
	 */
	private void moveToLastKnownLocation() {
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria c = new Criteria();
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(c, false));
			if (location != null) {
				LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
				map.a(com.google.android.gms.maps.b_2.a(loc));
			}
		}
	}


	/**
	 * Callers check popup != null first, because dismiss is called unconditionally. The loader is
	 * told its popup is null before the reference is dropped.
	 */
	private void closePopup() {
		try {
			popupLock.acquire();
			popup.dismiss();
			popup = null;
			if (arrivalsLoader != null)
				arrivalsLoader.setPopup(null);
			arrivalsLoader = null;
			popupLock.release();
		} catch (InterruptedException e) {
		}
	}


	/**
	 * Runs once, either after the permission request is answered or when the permission is already
	 * granted. It builds the static tables, restores the saved line and route, passes this
	 * activity to the map fragment and opens the stop database.
	 */
	private void initializeApp() {
		setUpHelpButton();
		initLineIcons();
		initLineCodes();
		initLineColors();
		markerDetails = new HashMap<String, String[]>();
		popup = null;
		arrivalsLoader = null;
		// Lee preferencias de usuario
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		String favoriteLine = prefs.getString("favLine", "");
		String lines[] = getResources().getStringArray(R.array.lines_array);
		// A missing or unknown saved line falls back to line "10".
		if (favoriteLine == "" || Arrays.asList(lines).indexOf(favoriteLine) < 0)
			currentLine = "10";
		else
			currentLine = favoriteLine;
		// -1 is the default when no route was saved.
		final int route = prefs.getInt("favRoute", -1);
		if (route != -1)
			routeIndex = route;
		else
			routeIndex = 0;
		map = null;
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.a((com.google.android.gms.maps.e) this);
		updateTimer = new Timer();
		// Both lists start empty, so the first ArrivalTask run sees no shown stops.
		stopIds = new LinkedList<Integer>();
		markers = new LinkedList<MarkerInfo>();
		stopDb = new DatabaseHelper(this);
		// A failed prepare only shows the dialog; execution goes on, and isPrepared keeps open
		// from running.
		try {
			stopDb.prepare();
		} catch (Exception e) {
			new AlertDialog.Builder(this).setTitle("Error").setMessage(
					"No pudo crearse la base de datos con las paradas de líneas. La aplicación se cerrará.")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cierra la aplicación
							hostActivity.finish();
							System.exit(0);
						}
					}).show();
		}
		// When open fails, the dialog shows and stopDb stays closed. The isOpen checks in
		// selectLine, showRoute and i() then return early.
		if (stopDb.isPrepared()) {
			try {
				stopDb.open();
			} catch (SQLException e) {
				new AlertDialog.Builder(this).setTitle("Error")
						.setMessage("No se pudo acceder a la base de datos con las paradas de líneas. La aplicación se cerrará.")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cierra la aplicación
								hostActivity.finish();
								System.exit(0);
							}
						}).show();
			}
		}
	}


	private void setUpHelpButton() {
		findViewById(R.id.helpBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.help_popup, null, false);
				// 70% of the screen in each dimension and not focusable; dispatchTouchEvent closes
				// it on the next touch down.
				popup = new PopupWindow(popupView, (int) (0.7 * metrics.widthPixels), (int) (0.7 * metrics.heightPixels),
						false);
				popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
				popup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
			}
		});
	}


	private void setUpLinesButton() {
		findViewById(R.id.linesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.lines_popup, null, false);

				popupView.findViewById(R.id.filterLines).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Touching the filter field shrinks the popup to half the screen height
						// and keeps the 290-pixel width.
						popup.update(290, (int) (0.5 * getResources().getDisplayMetrics().heightPixels));
					}
				});

				// Focusable, so the filter EditText can take typed input. The width is 290 raw
				// pixels, while the 47 offset is scaled by density.
				popup = new PopupWindow(popupView, 290, (int) (0.75 * metrics.heightPixels), true);
				popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
				popup.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.LEFT, 0,
						(int) (47 * metrics.density));

				String lines[] = getResources().getStringArray(R.array.lines_array);
				ArrayList<LineItem> lineItems = new ArrayList<LineItem>();
				final ListView listView = popupView.findViewById(R.id.listView);
				for (int i = 0; i < lines.length; i++)
					lineItems.add(new LineItem(lines[i], "", 0));
				final LineAdapter adapter = new LineAdapter(hostActivity, lineItems, lineIndex);
				listView.setAdapter(adapter);
				listView.setSelection(lineIndex);

				((EditText) popupView.findViewById(R.id.filterLines)).addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						adapter.filter(s.toString());
					}
				});
			}
		});
	}


	private void setUpRoutesButton() {
		findViewById(R.id.routesBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.routes_popup, null, false);
				// Sized to its content and placed one third of the screen width from the left, 47
				// dp above the bottom.
				popup = new PopupWindow(popupView);
				popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
				popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
				popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
				popup.showAtLocation((View) findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.LEFT,
						(int) (0.333 * metrics.widthPixels), (int) (47 * metrics.density));

				ListView listView = popupView.findViewById(R.id.listView);
				// routeIndex marks the row of the current route.
				StringAdapter adapter = new StringAdapter(hostActivity, routeNames, routeIndex);
				listView.setAdapter(adapter);
			}
		});
	}


	/**
	 * Tints the arrow drawable by multiplying it with color. It draws the result at its intrinsic
	 * size into an ARGB_8888 bitmap and passes that bitmap to b_2.a. showRoute builds one icon per
	 * side.
	 */
	public com.google.android.gms.maps.model.a_2 createArrowIcon(Context context, int color) {
		Drawable arrow = ContextCompat.getDrawable(context, R.drawable.arrow);
		arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
		arrow.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		Bitmap bitmap = Bitmap.createBitmap(arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		arrow.draw(canvas);
		return com.google.android.gms.maps.model.b_2.a(bitmap);
	}


	/**
	 * showRoute draws forward points with index 0 and backward points with index 1. b() picks the
	 * index from the stop's direction. Every key here is also in lineIcons and lineCodes.
	 */
	public void initLineColors() {
		lineColors = new HashMap<String, int[]>();
		lineColors.put("10", normalColors);
		lineColors.put("11", normalColors);
		lineColors.put("12", normalColors);
		lineColors.put("13", normalColors);
		lineColors.put("14", normalColors);
		lineColors.put("15", normalColors);
		lineColors.put("16", normalColors);
		lineColors.put("17", normalColors);
		lineColors.put("18", normalColors);
		lineColors.put("19", normalColors);
		lineColors.put("20", redColors);
		lineColors.put("23", redColors);
		lineColors.put("24", redColors);
		lineColors.put("25", redColors);
		lineColors.put("27", redColors);
		lineColors.put("28", redColors);
		lineColors.put("29", redColors);
		lineColors.put("30", redColors);
		lineColors.put("31", redColors);
		lineColors.put("32", redColors);
		lineColors.put("33", redColors);
		lineColors.put("34", redColors);
		lineColors.put("35", redColors);
		lineColors.put("36", redColors);
		lineColors.put("40", yellowColors);
		lineColors.put("41", yellowColors);
		lineColors.put("42", yellowColors);
		lineColors.put("43", yellowColors);
		lineColors.put("44", yellowColors);
		lineColors.put("45", yellowColors);
		lineColors.put("50", yellowColors);
		lineColors.put("51", yellowColors);
		lineColors.put("52", yellowColors);
		lineColors.put("53", yellowColors);
		lineColors.put("54", yellowColors);
		lineColors.put("60", normalColors);
		lineColors.put("61", normalColors);
		lineColors.put("62", normalColors);
		lineColors.put("63", normalColors);
		lineColors.put("64", normalColors);
		lineColors.put("65", normalColors);
		lineColors.put("66", normalColors);
		lineColors.put("67", normalColors);
		lineColors.put("68", normalColors);
		lineColors.put("70", redColors);
		lineColors.put("71", redColors);
		lineColors.put("72", redColors);
		lineColors.put("73", redColors);
		lineColors.put("74", redColors);
		lineColors.put("75", redColors);
		lineColors.put("80", redColors);
		lineColors.put("81", redColors);
		lineColors.put("82", redColors);
		lineColors.put("83", redColors);
		lineColors.put("84", redColors);
		lineColors.put("85", redColors);
		lineColors.put("B30", redColors);
		lineColors.put("B60", normalColors);
		lineColors.put("B61", normalColors);
		lineColors.put("A", purpleColors);
		lineColors.put("B", purpleColors);
		lineColors.put("C", purpleColors);
		lineColors.put("AEROBUS", blueColors);
		lineColors.put("600", redColors);
		lineColors.put("601", redColors);
		lineColors.put("B50", yellowColors);
		lineColors.put("B70", redColors);
	}


	/**
	 * Draws route pair number route of currentLine. allRoutes true skips the no-change shortcut.
	 * It also passes this to the map, wires the lines and routes buttons and, with permission,
	 * moves to the last known location.
	 */
	public void showRoute(int route, boolean allRoutes) {
		if (!stopDb.isOpen()) {
			if (popup != null)
				closePopup();
			return;
		}
		// Same line and route with no forced redraw: only the popup is closed.
		if (!allRoutes && !lineChanged && routeIndex == route) {
			if (popup != null)
				closePopup();
			return;
		}
		// Makes the next ArrivalTask discard every shown stop, since the stops depend on the route
		// pair.
		lineChanged = true;
		// Both rows of the pair must exist. Example: 4 rows allow route 0 or 1, but route 2 needs
		// 6 rows, so it falls back to 0.
		if (routes.size() >= 2 + route * 2)
			routeIndex = route;
		else
			routeIndex = 0;
		if (popup != null)
			closePopup();
		RoutePoints routePts = stopDb.queryRoutePoints(routes.get(routeIndex * 2)[0], routes.get(routeIndex * 2 + 1)[0]);
		map.a();
		int color = lineColors.get(currentLine)[0];
		com.google.android.gms.maps.model.a_2 icon = createArrowIcon(this, color);
		LatLng currentPt = null;
		LatLng lastPt = null;
		// Each consecutive pair of points becomes its own two-point polyline, so 5 points give 4
		// polylines. Each uses colour index 0, width 8 and the arrow icon.
		for (float[] pt : routePts.getForward()) {
			currentPt = new LatLng(pt[0], pt[1]);
			if (lastPt != null) {
				m polyline = new m();
				polyline.a(color);
				polyline.a(8.0F);
				polyline.b(new n());
				polyline.a(new com.google.android.gms.maps.model.e(icon, 8.0F));
				polyline.b(2);
				polyline.a(lastPt, currentPt);
				map.a(polyline);
			}
			lastPt = currentPt;
		}
		// The backward side uses colour index 1 and also passes the four-entry pattern list to
		// each segment.
		color = lineColors.get(currentLine)[1];
		icon = createArrowIcon(this, color);
		currentPt = null;
		lastPt = null;
		List<k> pattern = Arrays.asList(new k[]{new com.google.android.gms.maps.model.g(),
				new com.google.android.gms.maps.model.h(20.0F), new com.google.android.gms.maps.model.f(60.0F),
				new com.google.android.gms.maps.model.h(20.0F)});
		for (float[] pt : routePts.getBackward()) {
			currentPt = new LatLng(pt[0], pt[1]);
			if (lastPt != null) {
				m polyline = new m();
				polyline.a(color);
				polyline.a(8.0F);
				polyline.b(new n());
				polyline.a(new com.google.android.gms.maps.model.e(icon, 8.0F));
				polyline.a(pattern);
				polyline.b(2);
				polyline.a(lastPt, currentPt);
				map.a(polyline);
			}
			lastPt = currentPt;
		}

		if (map != null) {
			if (allRoutes) {
				map.a((com.google.android.gms.maps.c.b_2) this);
				setUpLinesButton();
				setUpRoutesButton();
				if (locationGranted)
					moveToLastKnownLocation();
			}
			// When the move to the last known location was not attempted, map.b gets a position
			// 0.00001 degrees of latitude above map.b().b.
			if (!allRoutes || !locationGranted) {
				LatLng loc = new LatLng(map.b().b.latitude + 0.00001, map.b().b.longitude);
				map.b(com.google.android.gms.maps.b_2.a(loc));
			}
		}
	}


	/**
	 * Lets other classes replace the popup that closePopup, onBackPressed and dispatchTouchEvent
	 * act on.
	 */
	public void setPopupWindow(final PopupWindow popup) {
		this.popup = popup;
	}


	@Override
	public void a(com.google.android.gms.maps.c googleMap) {
		map = googleMap;
		map.a((com.google.android.gms.maps.c.c_2) this);
		map.a((com.google.android.gms.maps.c.d) this);
		final float scale = getResources().getDisplayMetrics().density;
		map.a(0, 0, 0, (int) (45 * scale + 0.5f));
		if (locationGranted)
			map.a(true);
		selectLine(currentLine, true);
	}


	/**
	 * Opens an arrival popup 75% of the screen wide and 40 dp tall. markerDetails holds {code,
	 * codeGo, routeId, direction} as stored by ArrivalRunnable, and lineCodes may give an empty
	 * code.
	 */
	@Override
	public void a(com.google.android.gms.maps.model.i marker) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float scale = getResources().getDisplayMetrics().density;
		float height = 40 * scale;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.arrival_details, null, false);
		popup = new PopupWindow(popupView, (int) (0.75 * metrics.widthPixels), (int) height, false);
		popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
		popup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

		// Passes code, codeGo and routeId from the stored details, the line and its lineCodes
		// entry, and marker.b(). It also passes the popup and the popupLock that closePopup uses.
		String details[] = markerDetails.get(marker.a());
		arrivalsLoader = new ArrivalsLoader(this, popup, details[0], details[1], details[2], currentLine,
				lineCodes.get(currentLine), marker.b(), popupLock);
		arrivalsLoader.fetchArrivals();
	}


	/**
	 * Reloads routes and routeNames for newLine and shows a route. Nothing happens while the
	 * database is closed.
	 */
	public void selectLine(String newLine, boolean allRoutes) {
		if (!stopDb.isOpen())
			return;
		lineChanged = currentLine != newLine;
		if (!lineChanged && !allRoutes)
			return;
		currentLine = newLine;
		String lines[] = getResources().getStringArray(R.array.lines_array);
		lineIndex = Arrays.asList(lines).indexOf(currentLine);
		// routes gets one entry per cursor row. routeNames gets one entry per complete pair of
		// rows, so an odd last row adds a route entry but no name.
		routes.clear();
		routeNames.clear();
		stopCursor = stopDb.queryRoutes(currentLine);
		stopCursor.moveToFirst();
		String name = "";
		while (!stopCursor.isAfterLast()) {
			if (stopCursor.getPosition() % 2 == 0) {
				name = stopCursor.getString(3) + " - ";
			}
			else {
				name += stopCursor.getString(3);
				routeNames.add(name);
			}
			routes.add(new String[]{ stopCursor.getString(0), stopCursor.getString(1) });
			stopCursor.moveToNext();
		}
		stopCursor.close();
		// A new line starts at its first route unless allRoutes keeps the saved routeIndex.
		int route = 0;
		if (allRoutes)
			route = routeIndex;
		showRoute(route, allRoutes);
	}


	/**
	 * A tapped row of the lines popup.
	 */
	public void onLineClicked(String line, boolean allRoutes) {
		selectLine(line, allRoutes);
	}


	/**
	 * A tapped row of the routes popup.
	 */
	public void onItemClicked(int route, boolean allRoutes) {
		showRoute(route, allRoutes);
	}


	/**
	 * Picks an info window layout from the colour of the marker's direction (stored element 3, "0"
	 * or "1") and passes it to the map; every path returns false. Example: line "40" with
	 * direction "1" gives yellowColors[1] and the _a2 layout.
	 */
	@Override
	public boolean b(final com.google.android.gms.maps.model.i marker) {
		final String details[] = markerDetails.get(marker.a());
		int iconType = Integer.parseInt(details[3]);
		int color = lineColors.get(currentLine)[iconType];
		if (color == normalColors[0])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_n));
		else if (color == normalColors[1])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_n2));
		else if (color == yellowColors[0])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_a));
		else if (color == yellowColors[1])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_a2));
		else if (color == redColors[0])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_r));
		else if (color == redColors[1])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_r2));
		else if (color == blueColors[0])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_c));
		else if (color == blueColors[1])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_c2));
		else if (color == purpleColors[0])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_p));
		else if (color == purpleColors[1])
			map.a(new InfoWindowAdapter(this, R.layout.infowindow_busstop_p2));
		else
			return false;
		return false;
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch down on the activity closes an open popup before the event is dispatched, so
		// the touch still reaches the views below.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (popup != null)
				closePopup();
		}
		return super.dispatchTouchEvent(event);
	}


	/**
	 * Each call cancels the pending refresh and schedules a new one 150 ms later, so a burst of
	 * calls leads to one ArrivalTask. Example: calls at 0 and 100 ms leave only the task due at
	 * 250 ms. cancel does not stop a task that is already running, and purge drops cancelled tasks
	 * from the timer queue.
	 */
	@Override
	public void i() {
		if (!stopDb.isOpen())
			return;
		// Snapshot of the region the next ArrivalTask will query.
		visibleRegion = map.c().a();
		if (arrivalTask != null)
			arrivalTask.cancel();
		arrivalTask = new ArrivalTask(this, this);
		updateTimer.purge();
		updateTimer.schedule(arrivalTask, 150);
	}


	@Override
	public void onBackPressed() {
		// Back closes an open popup first; only when there is none does it leave the activity.
		if (popup != null)
			closePopup();
		else
			super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		hostActivity = this;
		currentLine = "10";
		lineChanged = false;
		// Without the permission, setup waits for onRequestPermissionsResult, which matches
		// request code 1.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
		else {
			locationGranted = true;
			initializeApp();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result, as when the request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					locationGranted = true;
				}
				else {
					locationGranted = false;
					final AlertDialog.Builder builder =
							new AlertDialog.Builder(hostActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					builder.setMessage(R.string.nogps_warning).setTitle(R.string.warning_title).setIcon(
							getResources().getDrawable(android.R.drawable.ic_dialog_alert));
					final AlertDialog alert = builder.create();
					alert.show();
				}
				// Setup runs whether or not permission was given. locationGranted is checked later
				// in a(googleMap) and showRoute.
				initializeApp();
				break;
			}
		}
	}


	@Override
	protected void onDestroy() {
		// The timer is created once the permission has been answered.
		if (updateTimer != null)
			updateTimer.cancel();
		super.onDestroy();
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStop() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Saved under the keys that initializeApp reads back. commit writes synchronously before
		// the activity stops.
		editor.putString("favLine", currentLine);
		editor.putInt("favRoute", routeIndex);
		editor.commit();
		super.onStop();
	}
}
