/*
 * Builds the JSON body for order bundle requests from the app's current selection and keeps a
 * bundle-to-orders map in step with server data. buildRequest gathers the selected work type,
 * draft order, stops and time zone, formats the date with an offset suffix and adds crew group
 * references from the stored availability. syncKeys reconciles the map's keys with the server
 * bundle list, and applyItemUpdates replaces one bundle's orders while carrying display text over.
 * The find methods look up keys, orders and crew types.
 */
package ru.zenrenix.taxophone.provider.orderbundle.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.NearestAvailability;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.driver.model.CrewGroupRef;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleRequest;
import ru.zenrenix.taxophone.provider.driver.model.VehicleAvailability;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

/*
* Helpers for building order bundle requests and syncing bundle orders
* */
public class RequestUtils {
	//build a request params
	static JsonObject buildRequest() throws IllegalStateException {
		// Each required input is checked first; any missing one, including an empty stop list,
		// throws IllegalStateException with the same message.
		WorkType workType = OrderDataManager.getInstance().getSelectedOrder();
		if (workType == null) {
			throw new IllegalStateException("required parameter not exists");
		}

		DraftOrder draftOrder = OrderManager.getInstance().getSelection();
		if (draftOrder == null) {
			throw new IllegalStateException("required parameter not exists");
		}

		Date orderDate = draftOrder.getCreatedDate();
		if (orderDate == null) {
			throw new IllegalStateException("required parameter not exists");
		}

		List<AddressBeforeCreating> addressesBeforeCreatingAll = draftOrder.getStops();

		if (addressesBeforeCreatingAll == null || addressesBeforeCreatingAll.isEmpty()) {
			throw new IllegalStateException("required parameter not exists");
		}

		TimeZoneInfo info = TimeZoneManager.getInstance().getCurrentTimeZone();

		if (info == null) {
			throw new IllegalStateException("required parameter not exists");
		}

		List<OrderAddress> addresses = toBundleItems(addressesBeforeCreatingAll);

		// May be null, and the default Gson used below omits null values from the serialized
		// request.
		List<CrewGroupRef> bundleTypes = buildBundleTypes();

		OrderBundleRequest orderBundleRequest = new OrderBundleRequest(workType.getId(),
				formatTimestamp(orderDate, info),
				workType.getDuration(),
				addresses,
				bundleTypes);

		// Round-tripping through text yields a JsonObject for the API client, and a parse failure
		// is logged and reported as the same IllegalStateException.
		Gson gson = new Gson();
		String orderRequestBody = gson.toJson(orderBundleRequest);

		try {
			return (JsonObject) new JsonParser().parse(orderRequestBody);
		} catch (JsonParseException e) {
			AppLogger.getInstance().logException(e);
			throw new IllegalStateException("required parameter not exists");
		}
	}

	/**
	 * Formats as year-month-dayThh:mm:ss plus a sign and the offset read as minutes. For example,
	 * 180 gives "+03:00" and -330 gives "-05:30", because the hour and minute parts are taken as
	 * absolute values. An offset of 0 takes the "-" branch, giving "-00:00". Calendar months are
	 * 0-based, hence the +1.
	 */
	public static String formatTimestamp(Date timestamp, TimeZoneInfo info) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timestamp);
		DecimalFormat df = new DecimalFormat("00");
		return String.format(Locale.ENGLISH, "%1$s-%2$s-%3$sT%4$s:%5$s:%6$s%7$s%8$s:%9$s",
				calendar.get(Calendar.YEAR),
				df.format(calendar.get(Calendar.MONTH) + 1),
				df.format(calendar.get(Calendar.DAY_OF_MONTH)),
				df.format(calendar.get(Calendar.HOUR_OF_DAY)),
				df.format(calendar.get(Calendar.MINUTE)),
				df.format(calendar.get(Calendar.SECOND)),
				(info.getOffset() > 0) ? "+" : "-",
				df.format(Math.abs(info.getOffset()/60)),
				df.format(Math.abs(info.getOffset() % 60)));
	}

	private static List<OrderAddress> toBundleItems(List<AddressBeforeCreating> addresses) {
		List<OrderAddress> items = new ArrayList<>();
		for (AddressBeforeCreating address : addresses) items.add(new OrderAddress(address));
		return items;
	}

	/*
	* return synchronized bundle routes
	* */
	public static ConcurrentHashMap<OrderBundle, List<Order>> syncKeys(List<OrderBundle> fromServer,
																	   ConcurrentHashMap<OrderBundle, List<Order>> routesMap) {
		// A null or empty server list returns routesMap unchanged; otherwise a copy is edited and
		// returned, leaving the caller's map as it was.
		if (fromServer != null && !fromServer.isEmpty()) {
			ConcurrentHashMap<OrderBundle, List<Order>> localMap = new ConcurrentHashMap<>(routesMap);
			for (OrderBundle bundle : fromServer) {
				if (bundle == null) continue;
				// Lookups rely on OrderBundle equality; a new bundle starts with an empty order
				// list and existing ones keep theirs.
				List<Order> routes = localMap.get(bundle);
				if (routes == null) {
					routes = new ArrayList<>();
					localMap.put(bundle, routes);//add new bundle
				}
			}

			// Removing during iteration works because ConcurrentHashMap key set iterators are
			// weakly consistent and do not throw ConcurrentModificationException.
			for (OrderBundle bundle : localMap.keySet()) {
				if (bundle != null && !fromServer.contains(bundle)) localMap.remove(bundle);//remove unused bundle
			}

			return localMap;
		}

		return routesMap;
	}

	/*
	* return synchronized bundle routes
	* */
	public static ConcurrentHashMap<OrderBundle, List<Order>> applyItemUpdates(List<Order> fromServer,
																			   ConcurrentHashMap<OrderBundle, List<Order>> routesMap,
																			   long bundleId) {
		// Unlike syncKeys, this edits routesMap in place and returns the same instance; a null or
		// empty map, or no key with bundleId, leaves it unchanged.
		if (routesMap != null && !routesMap.isEmpty()) {
			OrderBundle bundle = null;
			for (OrderBundle key : routesMap.keySet()) {
				if (key.getId() == bundleId) {
					bundle = key;
					break;
				}
			}

			if (bundle != null) {
				if (fromServer != null && !fromServer.isEmpty()) {
					// Old orders come from OrderDataManager's listener routes, not routesMap, and
					// are paired by index up to the local size. With 3 local and 2 server orders,
					// index 2 throws IndexOutOfBoundsException and is skipped.
					List<Order> localRoutes = OrderDataManager.getInstance().getListenerRoutes();

					final int size = localRoutes.size();

					for (int i = 0; i < size; i++) {
						try {
							Order oldOrder = localRoutes.get(i);
							Order newOrder = fromServer.get(i);

							if (oldOrder == null || newOrder == null) continue;

							// For the same order id, the server's new Crew keeps the old ETA text
							// when the car id matches and the old address text when the driver id
							// matches.
							if (oldOrder.getId() == newOrder.getId()) {
								Crew oldCrewInfo = oldOrder.getCrew();
								Crew newCrewInfo = newOrder.getCrew();
								if (oldCrewInfo == null || newCrewInfo == null) continue;
								if (oldCrewInfo.getCarId() == newCrewInfo.getCarId()) {
									newCrewInfo.setEtaText(oldCrewInfo.getEtaText());
								}

								if (oldCrewInfo.getDriverId() == newCrewInfo.getDriverId()) {
									newCrewInfo.setAddressText(oldCrewInfo.getAddressText());
								}
							}
						} catch (IndexOutOfBoundsException | NullPointerException e) {
							//nothing to do
						}
					}

					routesMap.put(bundle, fromServer);
				} else {
					// A null or empty server list marks every stored order of the bundle "aborted"
					// instead of replacing the list.
					List<Order> localOrders = routesMap.get(bundle);
					if (localOrders != null) {
						for (Order o : localOrders) {
							if (o != null) o.setState("aborted");
						}
					}
				}
			}
		}

		return routesMap;
	}

	/**
	 * Matches groupId against the crew type ids from SelectionManager.getItems(false); a
	 * non-positive id or a null list gives null.
	 */
	public static CrewType findHistoryById(int groupId) {
		if (groupId <= 0) return null;
		List<CrewType> selectedCrewGroups = SelectionManager.getInstance().getItems(false);
		if (selectedCrewGroups == null) return null;

		for (CrewType group : selectedCrewGroups) {
			if (group != null && group.getCrewTypeId().intValue() == groupId) return group;
		}

		return null;
	}

	/**
	 * A linear scan comparing ids, returning null for a null or empty map, an id of 0 or less, or
	 * no match.
	 */
	public static OrderBundle findKeyById(long id,
										  Map<OrderBundle, List<Order>> routesMap) {
		if (routesMap == null || id <= 0) return null;

		Set<OrderBundle> keys = routesMap.keySet();

		if (keys.isEmpty()) return null;

		for (OrderBundle key : keys) {
			if (key != null && key.getId() == id) return key;
		}

		return null;
	}

	/**
	 * Returns the instance stored under matchedBundle whose id equals sourceItem's; in every other
	 * case, including no match, sourceItem itself comes back.
	 */
	public static Order findMatchingItem(Map<OrderBundle, List<Order>> orders,
										 OrderBundle matchedBundle,
										 Order sourceItem) {
		if (orders == null || orders.isEmpty()) return sourceItem;
		if (matchedBundle == null) return sourceItem;
		if (sourceItem != null) {
			List<Order> routes = orders.get(matchedBundle);
			if (routes != null) {
				for (final Order order : routes) {
					if (order.getId() == sourceItem.getId()) return order;
				}
			}
		}
		return sourceItem;
	}

	/**
	 * Returns null rather than an empty list when there is no stored availability, the crew group
	 * filter is off or the vehicle list is empty. Entries without a crew group are skipped, which
	 * can still leave an empty list.
	 */
	private static List<CrewGroupRef> buildBundleTypes() {
		List<CrewGroupRef> types = new ArrayList<>();
		OrderDataManager orderDataManager = OrderDataManager.getInstance();
		NearestAvailability nearestAvailability = orderDataManager.getCurrentBundle();
		if (nearestAvailability != null && orderDataManager.isCrewGroupFilterEnabled()) {
			List<VehicleAvailability> carsForVehicleTypes = nearestAvailability.getVehicles();
			if (carsForVehicleTypes.isEmpty()) return null;

			for (final VehicleAvailability carsForVehicleType : carsForVehicleTypes) {
				if (carsForVehicleType == null || carsForVehicleType.crewGroup == null) continue;
				types.add(new CrewGroupRef(carsForVehicleType.crewGroup.getCrewTypeId().intValue()));
			}
		} else return null;

		return types;
	}
}
