package ru.zenrenix.taxophone.provider.geocoder.yandex;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.SearchProvider.SearchSource;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.Address.AddressType;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.NamedAddress;
import ru.zenrenix.taxophone.provider.log.AppLogger;

class GeoResponseParser
{
	//получить текстовое значение JsonObject
	private String getString(JsonObject object, String name)
	{
		return getStringOrDefault(object, name, "");
	}

	//получить текстовое значение JsonObject или заданное по умолчанию, если его нет
	private String getStringOrDefault(JsonObject object, String name, String defaultValue)
	{
		String value = defaultValue;
		if (object.has(name))
			value = object.get(name).getAsString();

		return value;
	}

	//получить текстовое значение JsonObject, где свойство лежит в глубину нескольких свойств
	private String getNestedString(JsonObject object, String[] path)
	{
		// Returns null when the object is null, the path is empty, an intermediate level is
		// missing or the last property is absent. Only the last path element is read as a string.
		String stringValue = null;
		if (object != null && path.length >= 1)
		{
			if (path.length == 1)
				stringValue = getStringOrDefault(object, path[0], null);
			else
			{
				JsonObject currentObject = null;

				//спуск по слоям объекта
				if (object.has(path[0]))
				{
					currentObject = object.getAsJsonObject(path[0]);
					// Walks from path[1] to path[length-2]. A two-element path does no iterations
					// here.
					for (int i = 1; i < path.length - 1 && currentObject != null; ++i)
					{
						if (currentObject.has(path[i]))
							currentObject = currentObject.getAsJsonObject(path[i]);
						else
							currentObject = null;
					}
				}

				if (currentObject != null)
					stringValue = getStringOrDefault(currentObject, path[path.length - 1], null);
			}
		}

		return stringValue;
	}

	//получить координату из ответа сервиса геокодинга / обратного геокодинга
	private LocationPoint parsePoint(JsonObject responseObject)
	{
		LocationPoint point = null;
		if (responseObject.has("Point"))
		{
			//так как координата в ответе представлена в виде "pos":"[lng] [lat]", сперва ее нужно распарсить
			JsonObject pointObject = responseObject.getAsJsonObject("Point");
			String coordinatesString = pointObject.get("pos").getAsString();
			String[] coordinatesPair = coordinatesString.split(" ");

			// The pos value is "longitude latitude", so index 1 is the latitude: "37.62 55.75"
			// gives latitude 55.75 and longitude 37.62.
			double latitude = Double.parseDouble(coordinatesPair[1]);
			double longitude = Double.parseDouble(coordinatesPair[0]);

			point = new LocationPoint(latitude, longitude);
		}

		return point;
	}

	//определить тип объекта, полученного от сервиса геокодинга / обратного геокодинга
	private AddressType parseKind(String kindString)
	{
		AddressType addressType;
		// Every kind not listed maps to POINT, and a null kind throws here.
		switch (kindString)
		{
			case "house":
				addressType = AddressType.HOUSE;
				break;
			case "street":
			case "route":
				addressType = AddressType.STREET;
				break;
			case "country":
			case "km":
			case "district":
			case "province":
			case "metro":
			case "area":
			case "locality":
				addressType = AddressType.POINT;
				break;
			case "bridge":
			case "vegetation":
			case "cemetery":
			case "railway":
			case "poi":
			case "hydro":
			case "airport":
			case "other":
				addressType = AddressType.POINT;
				break;
			default:
				addressType = AddressType.POINT;
		}

		return addressType;
	}

	//собрать именованный адрес (улица / дом / город / имя / тип) из полученного от сервиса геокодинга объекта
	private NamedAddress parseGeoObject(JsonElement element) throws JsonParseException
	{
		NamedAddress resultPlace;

		// These reads are outside the try below, so a missing GeoObject or GeocoderMetaData throws
		// out of this method to the caller.
		JsonObject topLevelObject = element.getAsJsonObject();
		JsonObject geoObject = topLevelObject.getAsJsonObject("GeoObject");

		//координата
		LocationPoint point = parsePoint(geoObject);

		//описание объекта
		String pointDescription = getStringOrDefault(geoObject, "description", null);

		//точность адреса / тип
		JsonObject metaDataProperty = geoObject.getAsJsonObject("metaDataProperty");
		JsonObject geoMetaData = metaDataProperty.getAsJsonObject("GeocoderMetaData");
		geoMetaData.get("precision").getAsString();
		String atypeString = geoMetaData.get("kind").getAsString();
		AddressType addressType = parseKind(atypeString);

		//Country, AdministrativeArea, SubAdministrativeArea, Locality
		String finalStreet = null;
		String finalHouse = null;
		String finalCity = null;
		String finalObjectName = null;

		try
		{
			// Only JsonParseException and NullPointerException are caught below. Other runtime
			// exceptions leave this method.
			JsonObject countryIndexObject = geoMetaData.getAsJsonObject("AddressDetails");
			JsonObject countryObject = countryIndexObject.getAsJsonObject("Country");
			String addressLineString = countryObject.get("AddressLine").getAsString();
			JsonObject administrativeAreaObject = countryObject.getAsJsonObject("AdministrativeArea");

			String resultPlaceName = "";
			JsonElement adminAreaLevelElement;

			JsonObject subAdminAreaObject = null;
			String subAdminAreaName = "";

			//ищем верхний уровень - AdministrativeArea
			if (administrativeAreaObject != null)
			{
				resultPlaceName = administrativeAreaObject.get("AdministrativeAreaName").getAsString();
				//в некоторых случаях есть вложенное свойство SubAdministrativeArea
				subAdminAreaObject = administrativeAreaObject.getAsJsonObject("SubAdministrativeArea");

				if (subAdminAreaObject != null)
				{
					//SubAdministrativeArea содержит Locality
					adminAreaLevelElement = subAdminAreaObject.get("Locality");
					subAdminAreaName = subAdminAreaObject.get("SubAdministrativeAreaName").getAsString();
				}
				else
					//Locality на этом уровне
					adminAreaLevelElement = administrativeAreaObject.get("Locality");
			}
			else
			{
				//уровень страны
				adminAreaLevelElement = countryObject.get("Locality");
			}

			//уровня местности может и не быть
			if (!(adminAreaLevelElement instanceof JsonObject))
			{
				// Without a Locality object the result has no street, house or city. The name
				// falls back to AddressLine unless a non-empty SubAdministrativeAreaName exists.
				String addressNameString = subAdminAreaObject != null && !TextUtils.isEmpty(subAdminAreaName) ? subAdminAreaName : addressLineString;
				return new NamedAddress(null, null, null, addressNameString, addressNameString, pointDescription, point, addressType, SearchSource.YANDEX);
			}

			//если уровень местности есть, идем в него
			JsonObject localityObject = (JsonObject) adminAreaLevelElement;
			//местность может содержать зависимую местность
			JsonObject dependentLocalityObject = localityObject.getAsJsonObject("DependentLocality");
			// A missing LocalityName gives "", so for HOUSE the city becomes empty rather than the
			// area name.
			String localityName = getString(localityObject, "LocalityName");
			String dependentLocalityName = null;
			if (dependentLocalityObject != null)
				dependentLocalityName = dependentLocalityObject.get("DependentLocalityName").getAsString();

			//для точки или улицы без имени местности берем имя SubAdministrativeArea, если оно есть, иначе остается AdministrativeAreaName
			if (addressType == AddressType.POINT || addressType == AddressType.STREET)
			{
				if (!TextUtils.isEmpty(localityName))
					resultPlaceName = localityName;
				else if (!TextUtils.isEmpty(subAdminAreaName))
					resultPlaceName = subAdminAreaName;
			}
			else
				resultPlaceName = localityName;

			//Locality, Street
			finalStreet = getNestedString(localityObject, new String[]{"Thoroughfare", "ThoroughfareName"});

			// dependentLocalityObject may be null, in which case getNestedString returns null.
			if (finalStreet == null)
				finalStreet = getNestedString(dependentLocalityObject, new String[]{"Thoroughfare", "ThoroughfareName"});

			//Locality, Street, House
			finalHouse = getNestedString(localityObject, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});

			if (finalHouse == null)
				finalHouse = getNestedString(dependentLocalityObject, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});

			//обычное имя объекта
			String objectName = geoObject.get("name").getAsString();
			// A non-empty object name replaces AddressLine as the final object name.
			if (!TextUtils.isEmpty(objectName))
				addressLineString = objectName;

			//коррекция
			switch (addressType)
			{
				case STREET:
				{
					//в случае улицы без названия берем имя зависимой местности или имя объекта
					if (finalStreet == null)
						finalStreet = dependentLocalityName;
					if (finalStreet == null)
						finalStreet = objectName;
				}
				break;

				case HOUSE:
				{
					//в случае дома недостающие улицу и номер дома берем из зависимой местности или имени объекта
					if (finalStreet == null)
					{
						// The dependent locality name is tried before the object name, so this
						// order decides which one wins.
						finalStreet = dependentLocalityName;

					}
					if (finalHouse == null)
						finalHouse = getNestedString(dependentLocalityObject, new String[]{"Premise", "PremiseNumber"});
					if (finalStreet == null)
						finalStreet = objectName;
					// On the success path a HOUSE never has a null house number.
					if (finalHouse == null)
						finalHouse = "";

					break;
				}

				default:
					//в остальных случаях значения улицы/дома уже определены
					break;
			}

			// On the success path the city is never null, though it may be empty.
			finalCity = !TextUtils.isEmpty(resultPlaceName) ? resultPlaceName : "";
			finalObjectName = addressLineString;
		}
		catch (JsonParseException | NullPointerException exception)
		{
			//при ошибке разбора дом и город сбрасываются, а именем становится имя объекта
			AppLogger.getInstance().logException(exception);
			// The street keeps whatever value was assigned before the failure. If name is absent,
			// this call throws out of the method.
			finalObjectName = geoObject.get("name").getAsString();
			finalHouse = null;
			finalCity = null;
		}

		// Unlike the reads above, a missing name gives null here instead of throwing.
		String alternativeNameString = getStringOrDefault(geoObject, "name", null);

		// STREET results always carry no coordinate, whichever branch produced them.
		if (addressType == AddressType.STREET)
			point = null;

		resultPlace = new NamedAddress(finalStreet,
				finalHouse,
				finalCity,
				finalObjectName,
				alternativeNameString,
				pointDescription,
				point,
				addressType,
				SearchSource.YANDEX);

		return resultPlace;
	}

	//получить локацию из JSON-ответа
	ArrayList<Address> parseSearchResults(JsonElement jsonElement)
	{
		ArrayList<Address> parsedAdresses = new ArrayList<>();
		// Returns an empty list, never null, for null input or any parse failure.
		if (jsonElement == null)
			return parsedAdresses;

		try
		{
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			JsonObject responseObject = jsonObject.getAsJsonObject("response");
			JsonObject collectionObject = responseObject.getAsJsonObject("GeoObjectCollection");
			JsonArray featureMemberArray = collectionObject.getAsJsonArray("featureMember");
			// An exception on one member stops the loop, and members parsed before it stay in the
			// list.
			for (JsonElement memberElement : featureMemberArray)
				parsedAdresses.add(parseGeoObject(memberElement));
		}
		catch (Exception e)
		{
			AppLogger.getInstance().logException(e);
		}

		return parsedAdresses;
	}

	//получить локацию из JSON-ответа обратного геокодирования
	ArrayList<Address> parseFirstResult(JsonElement jsonElement)
	{
		ArrayList<Address> parsedAdresses = new ArrayList<>();
		if (jsonElement == null)
			return parsedAdresses;

		try
		{
			JsonObject jsonObject = jsonElement.getAsJsonObject();
			JsonObject responseObject = jsonObject.getAsJsonObject("response");
			JsonObject collectionObject = responseObject.getAsJsonObject("GeoObjectCollection");
			JsonArray featureMemberArray = collectionObject.getAsJsonArray("featureMember");
			// Only the first member is used. An empty featureMember array throws here and yields
			// an empty list.
			parsedAdresses.add(parseGeoObject(featureMemberArray.get(0)));
		}
		catch (Exception e)
		{
			AppLogger.getInstance().logException(e);
		}

		return parsedAdresses;
	}

}
