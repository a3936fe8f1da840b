/*
 * Finds addresses near a point in the local address database. The point and radius become a
 * bounding box, and two queries run against it: houses joined to their street and city, then
 * points of interest joined to their city. Each result row becomes an address object marked as
 * coming from the local source. The returned list holds houses first, then points of interest.
 */
package ru.zenrenix.taxophone.provider.address.search;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.Address.AddressType;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.PlainAddress;
import ru.zenrenix.taxophone.provider.address.SearchProvider.SearchSource;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.geo.Bounds;
import ru.zenrenix.taxophone.geo.GeoUtils;

public class AddressLookup {


	/**
	 * The search area is the rectangular box from GeoUtils, not a circle, so matches near its
	 * corners may lie farther than the radius from the point.
	 */
	public static ArrayList<Address> findNearby(LocationPoint point, double radius, Context context){
	    Bounds bounds = GeoUtils.createBounds(point, radius);


	    String address_query = "SELECT " +
                                    "h.name AS house_name, " +
                                    "s.name AS street_name, " +
                                    "c.name AS city_name, " +
                                    "h.latitude AS latitude, " +
                                    "h.longitude AS longitude " +
                                "FROM houses h INNER JOIN streets s ON h.street_id=s.id INNER JOIN cities c ON s.city_id=c.id " +
                                "WHERE h.latitude > ? AND h.latitude < ? AND h.longitude > ? AND h.longitude < ?";
	    // The order south, north, west, east matches the placeholders in the WHERE clause. For
	    // example, with south 55.7, north 55.8, west 37.5 and east 37.7, a house at 55.75, 37.6
	    // matches. A house at latitude exactly 55.8 does not, because the comparisons are strict.
	    String[] args = {String.valueOf(bounds.getSouth()),
	            String.valueOf(bounds.getNorth()),
	            String.valueOf(bounds.getWest()),
	            String.valueOf(bounds.getEast())};
	    Cursor cursor = AddressDatabase.getInstance(context).query(address_query, args);
	    ArrayList<Address> addressList = readHouses(cursor);
	    cursor.close();
		AppLogger.getInstance().logTaggedMessage(AddressLookup.class, "локальный справочник", "по координатам ["+point.getLatitude()+", "+point.getLongitude()+"] найдено "+addressList.size()+" домов");


		String point_query = "SELECT " +
                                "p.name AS poi_name, " +
		                        "c.name AS city_name, " +
		                        "p.latitude AS latitude, " +
		                        "p.longitude AS longitude " +
		                    "FROM poi p INNER JOIN cities c ON p.city_id=c.id " +
		                    "WHERE p.latitude > ? AND p.latitude < ? AND p.longitude > ? AND p.longitude < ?";
		// The same argument array is reused because this query's WHERE clause has the same four
		// placeholders in the same order.
		Cursor pointCursor = AddressDatabase.getInstance(context).query(point_query, args);
		ArrayList<Address> pointList = readPois(pointCursor);
		pointCursor.close();
		AppLogger.getInstance().logTaggedMessage(AddressLookup.class, "локальный справочник", "по координатам ["+point.getLatitude()+", "+point.getLongitude()+"] найдено "+pointList.size()+" поинтов");


	    // Points of interest are appended after the houses, so callers see every house before any
	    // point of interest.
	    addressList.addAll(pointList);
	    return addressList;
	}


	private static ArrayList<Address> readHouses(Cursor cursor){
	    ArrayList<Address> addressList = new ArrayList<>();

	    while (cursor.moveToNext()){
	        // Column indices are resolved by the aliases given in the SELECT, so renaming an alias
	        // in the query means changing the name here too.
	        int houseColumn = cursor.getColumnIndex("house_name");
	        int streetColumn = cursor.getColumnIndex("street_name");
	        int cityColumn = cursor.getColumnIndex("city_name");
	        int latitudeColumn = cursor.getColumnIndex("latitude");
	        int longitudeColumn = cursor.getColumnIndex("longitude");

	        String houseName = cursor.getString(houseColumn);
	        String streetName = cursor.getString(streetColumn);
	        String cityName = cursor.getString(cityColumn);
	        // Coordinates are read as strings and then parsed. A non-numeric value makes
	        // Double.parseDouble throw a NumberFormatException, and a null one throws a
	        // NullPointerException.
	        String latitude = cursor.getString(latitudeColumn);
	        String longitude = cursor.getString(longitudeColumn);
	        LocationPoint point = new LocationPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));

	        // House entries carry an empty string in the fourth argument, the slot that
	        // point-of-interest entries fill with their name.
	        addressList.add(new PlainAddress(streetName, houseName, cityName, "", point, AddressType.HOUSE, SearchSource.LOCAL));
	    }

	    return addressList;
	}
	
	
	private static ArrayList<Address> readPois(Cursor cursor){
	    ArrayList<Address> addressList = new ArrayList<>();

	    while (cursor.moveToNext()){
	        int poiColumn = cursor.getColumnIndex("poi_name");
	        int cityColumn = cursor.getColumnIndex("city_name");
	        int latitudeColumn = cursor.getColumnIndex("latitude");
	        int longitudeColumn = cursor.getColumnIndex("longitude");

	        String poi = cursor.getString(poiColumn);
	        String cityName = cursor.getString(cityColumn);
	        String latitude = cursor.getString(latitudeColumn);
	        String longitude = cursor.getString(longitudeColumn);
	        LocationPoint point = new LocationPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));

	        // Point-of-interest entries leave street and house empty and put the point name in the
	        // fourth slot, marked with type POINT.
	        addressList.add(new PlainAddress("", "", cityName, poi, point, AddressType.POINT, SearchSource.LOCAL));
	    }

	    return addressList;
	}
	
	
}
