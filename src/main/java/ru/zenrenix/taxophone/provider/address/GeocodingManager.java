/*
 * Turns the configured geocoding source into calls on SearchProvider for two kinds of lookup:
 * free-text address search and search around a location point. One lazily created instance reads
 * the source code from SearchSettings in its constructor, maps it through SearchSource.fromCode
 * and logs it, and getSource and both searches keep using that value for the life of the instance.
 * Text results then go through AddressSorter filtering, sorting and limiting, and their locations
 * are cleared. Nearby results are returned as the provider gives them. Both searches return an
 * empty list instead of null.
 */
package ru.zenrenix.taxophone.provider.address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;

/**
 * Выбирает Source на основе настроек и вызывает соответствующий метод API. */
public class GeocodingManager {
    /**
     * Created on the first getInstance call and kept for the rest of the process; nothing here
     * replaces it.
     */
    private static GeocodingManager _instance;
    private SearchProvider api;
    /**
     * Set only in the constructor, so a later change of the stored geocoding source setting is not
     * seen by this instance.
     */
    private SearchProvider.SearchSource source;

    private GeocodingManager() {
        api = SearchProvider.getInstance();

        // A stored code that matches no constant becomes SearchSource.UNKNOWN. Neither switch has
        // a case for it, so both searches fall to their default branch and return an empty list.
        source = SearchProvider.SearchSource.fromCode(SearchSettings.getGeocodingSource());

        AppLogger.getInstance().logMessage(this.getClass(), String.format("установлен тип геокодирования %1$s", source));
    }
    public  static GeocodingManager getInstance() {
        // The first caller builds the instance, and with it fixes the source for every later
        // caller.
        if (_instance == null) {
            _instance = new GeocodingManager();
        }

        return _instance;
    }

    /**
     * Удаляет данные о местоположении из списка результатов.
     *
     * @param results - список для обработки
     */
    private void clearResults(ArrayList<Address> results){
        if (results==null || results.isEmpty()) return;
        for (Address address : results) {
            address.location = null;
        }
    }

    /**
     * Picks the provider method for the fixed source, then post-processes non-empty results.
     * TAXI_MASTER and TAXI_MASTER_AND_GOOGLE share searchZenreNixText and differ only in its last
     * flag (false vs true). DOUBLE_GIS and GOOGLE pass only the query and drop rawAddress.
     * searchMarkerKind is used only by the filterByMode step.
     */
    public ArrayList<Address> searchText(String query, RawAddress rawAddress, MarkerKind searchMarkerKind) {
        ArrayList<Address> results;

        switch (getSource()){
            case YANDEX:
                results = api.searchYandexText(query, rawAddress);
                break;
            case LOCAL:
                results = api.searchLocalText(query, rawAddress);
                break;
            case TAXI_MASTER:
                results = api.searchZenreNixText(query, rawAddress, false);
                break;
            case LOCAL_THEN_YANDEX:
                results = api.searchLocalThenYandexText(query, rawAddress);
                break;
            case TAXI_MASTER_THEN_YANDEX:
                results = api.searchZenreNixThenYandexText(query, rawAddress);
                break;
            case LOCAL_AND_YANDEX:
                results = api.searchLocalAndYandexText(query, rawAddress);
                break;
            case TAXI_MASTER_AND_YANDEX:
                results = api.searchZenreNixAndYandexText(query, rawAddress);
                break;
            case DOUBLE_GIS:
                results = api.searchDoubleGisText(query);
                break;
            case GOOGLE:
                results = api.searchGoogleText(query);
                break;
            case TM_GEO_SERVICE:
                results = api.searchTmGeoServiceText(query, rawAddress);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                results = api.searchTmGeoServiceThenYandexText(query, rawAddress);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                results = api.searchTmGeoServiceAndZenreNixText(query, rawAddress);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                results = api.searchTmGeoServiceAndYandexText(query, rawAddress);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                results = api.searchTmGeoServiceAndGoogleText(query, rawAddress);
                break;
            case TAXI_MASTER_AND_GOOGLE:
                results = api.searchZenreNixText(query, rawAddress, true);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                results = api.searchTmGeoServiceThenGoogleText(query, rawAddress);
                break;
            default:
                results = new ArrayList<>();
                break;
        }

        // A null or empty result skips every sorter step; a null is then replaced below.
        if (results != null && !results.isEmpty()) {
            // Фильтруем результаты
            if(SearchSettings.isFilterByCity()) results = AddressSorter.filterByActiveCities(results);

            // The comparator is built from the results as they stand before splitCamelCaseNames
            // rewrites the names, and is then applied to the split list; moving the split above
            // this line changes what the comparator is built from.
            Comparator comparator = AddressSorter.comparatorForQuery(results, query);
            AddressSorter.splitCamelCaseNames(results);
            Collections.sort(results, comparator);
            // limitResults gets the list already in comparator order, and filterByMode below works
            // on the list that the limit has produced.
            results = AddressSorter.limitResults(results);

            results = AddressSorter.filterByMode(results, searchMarkerKind);

            // Runs after every sorter step, so the filtering and sorting above still receive the
            // addresses with their locations.
            clearResults(results);
        }

        // Covers a null from the provider and a null from any sorter step, so callers always get a
        // list.
        if (results == null) results = new ArrayList<>();

        return results;
    }

    /**
     * Ищет адреса "где я"
     * @param location - местоположение, для которого будут искаться геоданные
     * @return - адреса поблизости от пользователя
     * */
    public ArrayList<Address> searchNearby(LocationPoint location){
        ArrayList<Address> result;

        switch (getSource()) {
            case YANDEX:
                result = api.searchDoubleGisNearby(location);
                break;
            case LOCAL:
                result = api.searchRadiusAtPoint(location, api.rankSource(SearchProvider.SearchSource.LOCAL));
                break;
            case TAXI_MASTER:
                result = api.searchZenreNixNearby(location, api.rankSource(SearchProvider.SearchSource.TAXI_MASTER));
                break;
            case LOCAL_THEN_YANDEX:
                result = api.searchLocalThenZenreNixAtPoint(location, api.rankSource(SearchProvider.SearchSource.LOCAL));
                break;
            case TAXI_MASTER_THEN_YANDEX:
                result = api.searchLocalAndYandexAtPoint(location, api.rankSource(SearchProvider.SearchSource.TAXI_MASTER));
                break;
            case LOCAL_AND_YANDEX:
                result = api.searchZenreNixAndYandexAtPoint(location, api.rankSource(SearchProvider.SearchSource.LOCAL));
                break;
            case TAXI_MASTER_AND_YANDEX:
            {
                result = api.searchZenreNixAndGoogleAtPoint(location, api.rankSource(SearchProvider.SearchSource.TAXI_MASTER));
                break;
            }
            case DOUBLE_GIS:
                result = api.searchTwoGisCatalog(location, api.rankSource(SearchProvider.SearchSource.DOUBLE_GIS));
                break;
            case GOOGLE:
            {
                result = api.searchZenreNixExactNearby(location, api.rankSource(SearchProvider.SearchSource.GOOGLE));
                break;
            }
            case TM_GEO_SERVICE:
                result = api.searchLocalAtPoint(location, api.rankSource(SearchProvider.SearchSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                result = api.searchZenreNixThenYandexAtPoint(location, api.rankSource(SearchProvider.SearchSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                result = api.searchRadiusCombined(location, api.rankSource(SearchProvider.SearchSource.TM_GEO_SERVICE),
                        api.rankSource(SearchProvider.SearchSource.TAXI_MASTER));
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                result = api.searchTmGeoServiceAndYandexAtPoint(location, api.rankSource(SearchProvider.SearchSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                result = api.searchZenreNixCombined(location, api.rankSource(SearchProvider.SearchSource.TM_GEO_SERVICE),
                        api.rankSource(SearchProvider.SearchSource.GOOGLE));
                break;
            case TAXI_MASTER_AND_GOOGLE:
                result = api.searchZenreNixBothAtPoint(location, api.rankSource(SearchProvider.SearchSource.GOOGLE));
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                result = api.searchLocalThenZenreNixCombined(location, api.rankSource(SearchProvider.SearchSource.TM_GEO_SERVICE),
                        api.rankSource(SearchProvider.SearchSource.GOOGLE));
                break;
            default:
                result = new ArrayList<>();
                break;
        }

        // Unlike searchText, only a null is replaced. A non-empty list goes back unfiltered,
        // unsorted and with its locations kept.
        if (result==null) result = new ArrayList<>();

        return result;
    }

    /**
     * Returns the source fixed at construction, or UNKNOWN if the stored code matched no constant.
     */
    public SearchProvider.SearchSource getSource(){
        return this.source;
    }
}
