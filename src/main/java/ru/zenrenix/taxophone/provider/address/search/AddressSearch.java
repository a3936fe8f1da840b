/*
 * Looks up addresses in the local database and turns the rows into PlainAddress results marked as
 * local. searchHouses binds its LIKE patterns as query parameters. search chooses its queries by
 * whether a house is given and inlines WHERE text from WhereClauseBuilder. Each cursor is read by
 * one of the three row readers, then closed, and the counts are logged. search returns houses
 * first, then points, then streets.
 */
package ru.zenrenix.taxophone.provider.address.search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.Address.AddressType;
import ru.zenrenix.taxophone.provider.address.model.HeuristicAddress;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.PlainAddress;
import ru.zenrenix.taxophone.provider.address.SearchProvider.SearchSource;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class AddressSearch {
	
	
	/**
	 * Matches city, street and house with LIKE, so callers may pass their own wildcards.
	 */
	public static ArrayList<Address> searchHouses(String city, String street, String house){
	    String address_query =  "SELECT " +
                                    "h.name AS house_name, " +
                                    "s.name AS street_name, " +
                                    "c.name AS city_name, " +
                                    "h.latitude AS latitude, " +
                                    "h.longitude AS longitude " +
                                "FROM houses h INNER JOIN streets s ON h.street_id=s.id INNER JOIN cities c ON s.city_id=c.id " +
                                "WHERE c.name LIKE ? AND s.name LIKE ? AND h.name LIKE ?";
	    // A null field becomes "%" and matches anything. A given house gets a trailing "%" for a
	    // prefix match: "12" matches "12", "12А" and "125". City and street are used as given, so
	    // without wildcards they must match whole.
	    String[] args = {city == null ? "%" : city, street == null ? "%" : street, house == null ? "%" : house + "%"};
		Context context = TaxophoneApplication.getInstance();
	    Cursor cursor = AddressDatabase.getInstance(context).query(address_query, args);
	    ArrayList<Address> addressList = readHouses(cursor);
		if (!cursor.isClosed()) {
			cursor.close();
		}
	    // Null or empty fields are logged as empty text rather than "null".
	    AppLogger.getInstance().logTaggedMessage(AddressLookup.class, "локальный справочник", "по запросу [house=" + (TextUtils.isEmpty(house) ? "" :house) + ", street=" + (TextUtils.isEmpty(street) ? "" : street) + ", city=" + (TextUtils.isEmpty(city) ? "" : city) + "]" + " найдено " + addressList.size() + " домов");
	    return addressList;
	}
	
	
	/**
	 * Returns an empty list, never null, when nothing matches.
	 */
	public static ArrayList<Address> search(HeuristicAddress address){
		ArrayList<Address> addressList = new ArrayList<>();
		ArrayList<Address> points = null;
		ArrayList<Address> houses = null;
		ArrayList<Address> streets = null;
		Context context = TaxophoneApplication.getInstance();

		Cursor houseCursor = null;
		Cursor pointCursor = null;
		Cursor streetCursor = null;
		// With no house, only point and street queries run. With a house, only the house query
		// runs. The result therefore holds either houses alone or points followed by streets.
		if (TextUtils.isEmpty(address.getHouse())){
			//если не указан дом, ищем только по улицам и по точкам
			
			String point_query = "SELECT " +
		                            "p.name AS poi_name, " +
		                            "c.name AS city_name, " +
		                            "p.latitude AS latitude, " +
		                            "p.longitude AS longitude " +
		                        "FROM poi p INNER JOIN cities c ON p.city_id=c.id " +
		                        WhereClauseBuilder.buildPoiWhere(address);
			// Passes no arguments because the WHERE text already holds the search words as
			// literals.
			pointCursor = AddressDatabase.getInstance(context).query(point_query, null);
			
		    String streets_query = "SELECT "+
		                                "s.name AS street_name, " +
		                                "c.name AS city_name " +
		                            "FROM streets s INNER JOIN cities c ON s.city_id=c.id " +
		                            WhereClauseBuilder.buildStreetWhere(address);
		    streetCursor = AddressDatabase.getInstance(context).query(streets_query, null);
		}
		
		else {
			//если указан дом, ищем только по домам
			String address_query = "SELECT " +
		                                "h.name AS house_name, " +
		                                "s.name AS street_name, " +
		                                "c.name AS city_name, " +
		                                "h.latitude AS latitude, " +
		                                "h.longitude AS longitude " +
		                            "FROM houses h INNER JOIN streets s ON h.street_id=s.id INNER JOIN cities c ON s.city_id=c.id " +
		                            WhereClauseBuilder.buildHouseWhere(address);
			houseCursor = AddressDatabase.getInstance(context).query(address_query, null);
		}
		
		// Each cursor stays null unless its branch ran, so these checks skip the queries that were
		// not made.
		if (houseCursor != null) {
			houses = readHouses(houseCursor);
			if (!houseCursor.isClosed()){
				houseCursor.close();
			}
		}
		
		if (pointCursor != null){
			points = readPois(pointCursor);
			if (!pointCursor.isClosed()){
				pointCursor.close();
			}
		}
		
		if (streetCursor != null){
			streets = readStreets(streetCursor);
			if (!streetCursor.isClosed()){
				streetCursor.close();
			}
		}
		
		
		// Counts are logged only for the queries that ran, even when a count is zero.
		if (houses != null){
			AppLogger.getInstance().logTaggedMessage(AddressLookup.class, "локальный справочник", "по запросу [house="+address.getHouse()+", street="+address.getStreet()+", city="+address.getCity()+"] найдено "+houses.size()+" домов");
		}
		if (points != null){
			AppLogger.getInstance().logTaggedMessage(AddressLookup.class, "локальный справочник", "по запросу [house="+address.getHouse()+", street="+address.getStreet()+", city="+address.getCity()+"] найдено "+points.size()+" поинтов");
		}
		if (streets != null){
			AppLogger.getInstance().logTaggedMessage(AddressLookup.class, "локальный справочник", "по запросу [house="+address.getHouse()+", street="+address.getStreet()+", city="+address.getCity()+"] найдено "+streets.size()+" улиц");
		}
		
		
		// The order of these appends sets the result order: houses, then points, then streets.
		if (houses != null && !houses.isEmpty()){
			addressList.addAll(houses);
		}
		if (points != null && !points.isEmpty()){
			addressList.addAll(points);
		}
		if (streets != null && !streets.isEmpty()){
			addressList.addAll(streets);
		}
		
		
		return addressList;
	}

	
	/**
	 * Maps each row to a HOUSE address with its street, city and coordinates; the fourth
	 * PlainAddress argument, which holds a point's name, is left empty.
	 */
	private static ArrayList<Address> readHouses(Cursor cursor){
	    ArrayList<Address> addressList = new ArrayList<>();

	    // moveToNext starts before the first row, so every row is read; an empty cursor gives an
	    // empty list.
	    while (cursor.moveToNext()){
	        // The column indices are looked up again for every row; they match the aliases in the
	        // house SELECT.
	        int houseColumn = cursor.getColumnIndex("house_name");
	        int streetColumn = cursor.getColumnIndex("street_name");
	        int cityColumn = cursor.getColumnIndex("city_name");
	        int latitudeColumn = cursor.getColumnIndex("latitude");
	        int longitudeColumn = cursor.getColumnIndex("longitude");

	        String houseName = cursor.getString(houseColumn);
	        String streetName = cursor.getString(streetColumn);
	        String cityName = cursor.getString(cityColumn);
	        // Coordinates are read as strings and parsed with Double.parseDouble, so a null or
	        // non-numeric value throws NumberFormatException.
	        String latitude = cursor.getString(latitudeColumn);
	        String longitude = cursor.getString(longitudeColumn);
	        LocationPoint point = new LocationPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));

	        addressList.add(new PlainAddress(streetName, houseName, cityName, "", point, AddressType.HOUSE, SearchSource.LOCAL));
	    }

	    return addressList;
	}
	
	
	/**
	 * Maps each row to a POINT address. The point's name goes in the fourth slot, and street and
	 * house are empty.
	 */
	private static ArrayList<Address> readPois(Cursor cursor){
	    ArrayList<Address> addressList = new ArrayList<>();

	    while (cursor.moveToNext()){
	        int poiColumn = cursor.getColumnIndex("poi_name");
	        int cityColumn = cursor.getColumnIndex("city_name");
	        int latitudeColumn = cursor.getColumnIndex("latitude");
	        int longitudeColumn = cursor.getColumnIndex("longitude");

	        String poi = cursor.getString(poiColumn);
	        String cityName = cursor.getString(cityColumn);
	        // Unlike readHouses, coordinates are read directly as doubles.
	        double latitude = cursor.getDouble(latitudeColumn);
	        double longitude = cursor.getDouble(longitudeColumn);
	        LocationPoint point = new LocationPoint(latitude, longitude);

	        addressList.add(new PlainAddress("", "", cityName, poi, point, AddressType.POINT, SearchSource.LOCAL));
	    }

	    return addressList;
	}
	
	
	/**
	 * Maps each row to a STREET address with no location point, since the street query selects no
	 * coordinates.
	 */
	private static ArrayList<Address> readStreets(Cursor cursor){
	    ArrayList<Address> addressList = new ArrayList<>();

	    while (cursor.moveToNext()){
	        int streetColumn = cursor.getColumnIndex("street_name");
	        int cityColumn = cursor.getColumnIndex("city_name");

	        String streetName = cursor.getString(streetColumn);
	        String cityName = cursor.getString(cityColumn);

	        addressList.add(new PlainAddress(streetName, "", cityName, "", null, AddressType.STREET, SearchSource.LOCAL));
	    }

	    return addressList;
	}


}
