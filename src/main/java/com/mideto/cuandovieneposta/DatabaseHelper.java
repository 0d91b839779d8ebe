/*
 * Gives read-only access to a prebuilt SQLite database of stops and routes that ships in the app
 * assets as cvp5_0. Callers first run prepare(), which copies the asset to the app's database path
 * when no readable copy exists, then open(), which sets the handle that every query method uses.
 * queryStops picks stops inside a map rectangle by line and route, queryRoutes lists a line's
 * routes, and queryRoutePoints loads the point lists of two routes into a RoutePoints.
 */
package com.mideto.cuandovieneposta;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
 
    private final Context context;
    /**
     * Null until open() sets it; every query method dereferences it.
     */
    private SQLiteDatabase database;
    /**
     * Set only by prepare(), and only after any needed copy has finished without throwing.
     */
    private boolean ready;

    
    DatabaseHelper(Context context)
    {
        // Version 1 with empty onCreate and onUpgrade means the helper never builds tables itself;
        // the schema comes entirely from the copied asset.
        super(context, "cvp5_0", null, 1);
        this.context = context;
        this.database = null;
        this.ready = false;
        
        // Deletes databases named cvp4_0, cvp3_0 and cvp2_0, then plain cvp when i is 1, on every
        // construction; deleteDatabase just returns false for a name with no file.
        for (int i = 4; i >= 1; --i)
        {
        	context.deleteDatabase( "cvp" + ((i != 1) ? (i + "_0") : "") );
        }
    }
 
    /**
     * Check if the database exists and can be read.
     * 
     * @return true if exists and can be read, false if it cannot
     */
    private boolean databaseExists()
    {
        SQLiteDatabase checkDB = null;
        
        // Any SQLiteException, such as a missing or unreadable file, leaves checkDB null, so the
        // method returns false.
        try
        {
        	checkDB = SQLiteDatabase.openDatabase("/data/data/com.mideto.cuandovieneposta/databases/cvp5_0", null, SQLiteDatabase.OPEN_READONLY);
        }
        catch(SQLiteException e){}
 
        if(checkDB != null) checkDB.close();
 
        return checkDB != null;
    }
 
    /**
     * Copies your database from your local assets-folder to the
     * just created empty database in the system folder,
     * from where it can be accessed and handled. This is done by
     * transferring byte stream.
     * */
    private void copyDatabaseFromAssets() throws IOException
    {
    	InputStream  input  = context.getAssets().open("cvp5_0");
        OutputStream output = new FileOutputStream("/data/data/com.mideto.cuandovieneposta/databases/cvp5_0");
 
        byte[] buffer = new byte[1024];
        int    length;
        // read returns -1 at end of stream, which ends the loop; each write copies only the length
        // bytes actually read, up to 1024.
        while( (length = input.read(buffer)) > 0)
        {
        	output.write(buffer, 0, length);
        }
 
        output.flush();
        output.close();
        input.close();
    }
 
    public Cursor queryStops(double topY, double leftX, double botY, double rightX, String line, String route1, String route2)
    {
    	String[] columns = new String[] {"_id", "Lineas", "Lat", "Lng", "Desc", "Code", "CodeGo", "Recorridos"};
    	// Lng is compared with the x bounds and Lat with the y bounds, all exclusive. Lineas and
    	// Recorridos hold comma-separated lists, and the four patterns per value match it as the
    	// whole list, the first, the last or a middle entry: for line "60", Lineas "12,60,152"
    	// matches "%,60,%", while "160" matches none because LIKE is anchored at both ends.
    	String selection = "Lng < ? AND Lng > ? AND Lat < ? AND Lat > ? AND (Lineas = ? OR Lineas LIKE ? OR Lineas LIKE ? OR Lineas LIKE ?) AND (Recorridos = ? OR Recorridos LIKE ? OR Recorridos LIKE ? OR Recorridos LIKE ? OR Recorridos = ? OR Recorridos LIKE ? OR Recorridos LIKE ? OR Recorridos LIKE ?)";
        List<String> list = new ArrayList<String>();

        // Arguments must follow the placeholder order: rightX, leftX, topY, botY, then four line
        // patterns, then four each for route1 and route2, sixteen in all.
        list.add( Double.toString(rightX) );
        list.add( Double.toString(leftX ) );
        list.add( Double.toString(topY  ) );
        list.add( Double.toString(botY  ) );
        
        list.add( line         );
        list.add( line + ",%"  );
        list.add( "%," + line  );
        list.add( "%," + line + ",%");

        list.add( route1 );
        list.add( route1 + ",%"  );
        list.add( "%," + route1  );
        list.add( "%," + route1 + ",%");

        list.add( route2 );
        list.add( route2 + ",%"  );
        list.add( "%," + route2  );
        list.add( "%," + route2 + ",%");
        
        String[] selectionArgs = new String[list.size()];
        list.toArray(selectionArgs);
    	
        // Requires open() first, or database is null. The caller owns the returned cursor.
        return database.query("tbl_paradas_points", columns, selection, selectionArgs, null, null, "_id ASC");
    }
    
    public Cursor queryRoutes(String line)
    {
    	String[] columns = new String[] {"_id", "Name", "IdPair", "Desc"};
    	// Rows with IdPair 0 are left out; ordering by IdPair first keeps routes that share an
    	// IdPair next to each other.
    	String selection = "Line = ? AND IdPair <> 0";
        List<String> list = new ArrayList<String>();
        
        list.add( line );
        
        String[] selectionArgs = new String[list.size()];
        list.toArray(selectionArgs);

        return database.query("tbl_recorridos", columns, selection, selectionArgs, null, null, "IdPair, Color,  _id");
    }
    
    public RoutePoints queryRoutePoints(String routeId0, String routeId1)
    {
    	String[] columns = new String[] {"Lat", "Lng"};
    	String selection = "RecorridoId = ?";
        String[] selectionArgs;
        Cursor cur;
        
        selectionArgs = new String[] {routeId0};
        cur = database.query("tbl_recorrido_points", columns, selection, selectionArgs, null, null, "_id ASC");
        ArrayList<float[]> firstPoints = new ArrayList<float[]>();
        // On an empty result moveToFirst finds no row, isAfterLast is already true, and the list
        // stays empty; each point is stored as {Lat, Lng}.
        cur.moveToFirst();
        while( !cur.isAfterLast() )
        {
        	float[] point = {cur.getFloat(0), cur.getFloat(1)};
        	firstPoints.add(point);
        	cur.moveToNext();
        }
        cur.close();
        
        selectionArgs = new String[] {routeId1};
        cur = database.query("tbl_recorrido_points", columns, selection, selectionArgs, null, null, "_id ASC");
        ArrayList<float[]> secondPoints = new ArrayList<float[]>();
        cur.moveToFirst();
        while( !cur.isAfterLast() )
        {
        	float[] point = {cur.getFloat(0), cur.getFloat(1)};
        	secondPoints.add(point);
        	cur.moveToNext();
        }
        cur.close();
    	
        // Points of routeId0 become the forward list and those of routeId1 the backward list.
        return new RoutePoints(firstPoints, secondPoints);
    }
    
    public void prepare() throws IOException
    {
    	// getReadableDatabase creates an empty cvp5_0 in the app's databases directory, so that
    	// directory exists before the FileOutputStream opens the path; closing first releases that
    	// handle before the copy overwrites the file.
    	if( !databaseExists() )
    	{
            /**Creating an empy database bu using a method inherited from SQLiteOpenHelper*/
    		getReadableDatabase();
        	close();

    		// copy the database
        	copyDatabaseFromAssets();
    	}
    	
        // Not reached when the copy throws, so isPrepared() stays false after a failed copy.
        ready = true;
    }
        
    public boolean isPrepared()
    {
    	return ready;
    }
    
    public boolean isOpen()
    {
    	return database != null;
    }
    
	@Override
	public synchronized void close()
	{
		// Closes the handle from open() as well as the helper's own.
		if( database != null ) database.close();
	    super.close();
	}
 
	// Open the database.
    public void open()
    {
    	// Opens read-only at the same fixed path that prepare() fills; openDatabase throws
    	// SQLiteException if the file is missing, so prepare() has to run first.
    	database = SQLiteDatabase.openDatabase("/data/data/com.mideto.cuandovieneposta/databases/cvp5_0", null, SQLiteDatabase.OPEN_READONLY);
    }   	

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
}
