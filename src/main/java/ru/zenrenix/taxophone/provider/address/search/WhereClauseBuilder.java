/*
 * Builds the WHERE text for AddressSearch's house, point and street queries from a
 * HeuristicAddress. The street text is uppercased and split on single spaces. Each word becomes a
 * LIKE "%word%" term on upper_name, and the terms are joined with AND; an empty street gives a
 * match-all term. The house, if present, adds one more AND term. A null address yields null.
 */
package ru.zenrenix.taxophone.provider.address.search;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.model.HeuristicAddress;

class WhereClauseBuilder {


	
	static String buildHouseWhere(HeuristicAddress address) {
		String result = "";
		String where = "";
		
		if (address == null){
			return null;
		}
		 
		if (TextUtils.isEmpty(address.getStreet())){
			where = "s.upper_name LIKE \"%\"";
			result = where;
		}
		else {
			// double quotes are doubled because the words end up inside double-quoted SQL literals
			String []streetWords = address.getStreet().toUpperCase().replace("\"", "\"\"").split(" ");
			// For street "Lenin ave" the words are LENIN and AVE. This builds `s.upper_name LIKE
			// "%LENIN%"`, then ` s.upper_name LIKE "%LENIN%" AND s.upper_name LIKE "%AVE%"`.
			// Doubled spaces give empty words, and these become "%%", which matches any non-null
			// name.
			for (int i = 0; i < streetWords.length; i++){
				String str = streetWords[i];
				if (i != 0){
					where = " " + where + " AND s.upper_name LIKE \"%"+str+"%\"";
					result = where;
				}
				else {
					where = "s.upper_name LIKE \"%"+str+"%\"";
					result = where;
				}
			}
		}
		
		where = "";
		// The house is prefix-matched on h.name and, unlike the street words, is not uppercased.
		if (!TextUtils.isEmpty(address.getHouse())) {
			where = " AND h.name LIKE \""+address.getHouse().replace("\"", "\"\"")+"%\"";
		}
		
		// The result always starts with "WHERE ", ready to append after the FROM clause.
		result = "WHERE " + result + where;
		return result;
	}


	
	static String buildPoiWhere(HeuristicAddress address) {
		String result = "";
		String where = "";
		
		if (address == null){
			return null;
		}
		
		if (TextUtils.isEmpty(address.getStreet())){
			where = "p.upper_name LIKE \"%\"";
			result = where;
		}
		else {
			String []streetWords = address.getStreet().toUpperCase().replace("\"", "\"\"").split(" ");
			for (int i = 0; i < streetWords.length; i++){
				String str = streetWords[i];
				if (i != 0){
					where = " " + where + " AND p.upper_name LIKE \"%" + str + "%\"";
					result = where;
				}
				else{
					where = "p.upper_name LIKE \"%"+str+"%\"";
					result = where;
				}
			}
		}
		
		where = "";
		// For points, the house text is looked for anywhere inside the point's uppercased name.
		if (!TextUtils.isEmpty(address.getHouse())){
			where = " AND p.upper_name LIKE \"%"+address.getHouse().replace("\"", "\"\"")+"%\"";
		}
		result = "WHERE " + result + where;
		
		return result;
	}



	static String buildStreetWhere(HeuristicAddress address) {
		String result = "";
		String where = "";
		
		if (address == null){
			return null;
		}
		
		if (TextUtils.isEmpty(address.getStreet())){
			where = "s.upper_name LIKE \"%\"";
			result = where;
		}
		else {
			String []streetWords = address.getStreet().toUpperCase().replace("\"", "\"\"").split(" ");
			for (int i = 0; i < streetWords.length; i++){
				String str = streetWords[i];
				if (i != 0){
					where = " " + where + " AND s.upper_name LIKE \"%"+str+"%\"";
					result = where;
				}
				else{
					where = "s.upper_name LIKE \"%"+str+"%\"";
					result = where;
				}
			}
		}
		
		where = "";
		// Here the house text is looked for inside the street's uppercased name.
		if (!TextUtils.isEmpty(address.getHouse())){
			where = " AND s.upper_name LIKE \"%" + address.getHouse().replace("\"", "\"\"") + "%\"";
		}
		
		result = "WHERE " + result + where;
		return result;
	}
	
	
}
