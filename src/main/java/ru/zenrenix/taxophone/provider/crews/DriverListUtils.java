/*
 * Static helpers that filter, order, merge and compare lists of Crew objects. selectTopItems
 * passes each crew through a blacklist check, isStatusAllowed and isEligible, then fills in
 * distances through GeoUtils, sorts by distance and trims the result to the online count.
 * mergeItems updates a held list in place from a fresh one. For equal crews, mergeQueues appends
 * newer KeyPoints, copies position and state, and smooths the route through recalculateDurations
 * and syncSpeeds before OrderRouteTracker scales it. Filtering reads shared singletons:
 * AvailableCrewCache settings, the crew type chosen in SelectionManager and the client chosen in
 * ClientRepository.
 */
package ru.zenrenix.taxophone.provider.crews;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.blacklist.utils.BlacklistUtils;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderRouteTracker;
import ru.zenrenix.taxophone.util.GeoUtils;

public class DriverListUtils {

   /**
    * Выбор ближайших экипажей.
    *
    * @param crews Исходный список
    * @return Отфильтрованный Подсписок
    */
   public static List<Crew> selectTopItems(List<Crew> crews) {
      List<Crew> topCrews = new ArrayList<>();

      //Filter
      for (Crew crew : crews) {
         // Обработка прекращается на первом пустом элементе
         if (crew == null) {
            // Elements after the first null are never examined, so for [a, null, b] only a can be
            // kept.
            break;
         }
         // A crew counts as allowed when no history is found for its group id.
         boolean isNotInBlackListEcrw = BlacklistUtils.findHistoryById(crew.getCrewGroupId()) == null;

         if (isNotInBlackListEcrw && isStatusAllowed(crew) && isEligible(crew)) {
            topCrews.add(crew);
         }
      }

      // Вычисляем дистанции
      GeoUtils.updateDistances(topCrews, false);

      // Затем упорядочиваем по расстоянию
      Collections.sort(topCrews, createDistanceComparator());

      // Берём ограниченное количество экипажей
      int limit = AvailableCrewCache.getInstance().getOnlineCount();

      // When trimmed, the result is a subList view backed by topCrews. For example, 8 candidates
      // with a limit of 5 give the 5 nearest.
      return (topCrews.size() > limit) ? topCrews.subList(0, limit) : topCrews;
   }

   /**
    * Объединение списков Экипажей, полученных из разных источников.
    *
    * @param currentCrews Текущий список
    * @param newCrews     Новый список
    */
   public static void mergeItems(List<Crew> currentCrews, List<Crew> newCrews) {
      if (currentCrews == null) {
         currentCrews = new ArrayList<>();
      }

      // A null or empty fresh list clears the held list entirely.
      if (newCrews == null || newCrews.isEmpty()) {
         currentCrews.clear();
         return;
      }

      // The same buffer first collects removals and, after clear(), collects additions.
      List<Crew> toDelete = new ArrayList<>();

      // Удаляем из исходного массива экипажи, которых нет в массиве данных
      for (Crew crew : currentCrews) {
         // Membership here and below relies on Crew.equals, not on item ids.
         if (!newCrews.contains(crew)) {
            toDelete.add(crew);
         }
      }

      if (!toDelete.isEmpty()) {
         currentCrews.removeAll(toDelete);
         toDelete.clear();
      }

      // Добавляем в исходный массив экипажи, которых ранее не было
      for (Crew crew : newCrews) {
         if (!currentCrews.contains(crew)) {
            toDelete.add(crew);
         }
      }

      if (!toDelete.isEmpty()) {
         currentCrews.addAll(toDelete);
      }

      // Ищем совпадающие экипажи
      for (Crew newCrew : newCrews) {
         if (newCrew == null) {
            continue;
         }

         for (Crew curCrew : currentCrews) {
            if (curCrew == null) {
               continue;
            }

            if (newCrew.equals(curCrew)) {
               mergeQueues(curCrew, newCrew);
            }
         }
      }
   }

   /**
    * Перерасчет длительности Ключевых координат
    *
    * @param keyPoints Ключевые координаты
    */
   public static void recalculateDurations(Queue<KeyPoint> keyPoints) {
      if (keyPoints == null || keyPoints.isEmpty()) return;

      // A list copy gives index access to neighbours. The KeyPoint objects are shared, so the
      // setters change the queue's own elements.
      List<KeyPoint> keyPointsList = new ArrayList<>(keyPoints);
      int size = keyPointsList.size();

      try {
         for (int i = 0; i < size; ) {
            KeyPoint prevKp = (i > 0) ? keyPointsList.get(i - 1) : null;
            KeyPoint currentKp = keyPointsList.get(i);
            // The counter advances here, so each pass handles one point and looks one ahead.
            KeyPoint nextKp = (++i >= size) ? null : keyPointsList.get(i);

            //Пересчитываем длительность
            if (nextKp != null) {
               // Duration is the gap to the next point's time, floored at 1000 ms. Points at
               // 10:00:00 and 10:00:03 give 3000.
               updateDuration(currentKp, nextKp);
            } else if (prevKp != null && currentKp != null) {
               // The last point reuses the previous point's duration, floored at 1000 ms.
               currentKp.setDuration(Math.max(prevKp.getDuration(), 1000L));
            } else if (currentKp != null) {
               // A queue with a single point gets 1000 ms.
               currentKp.setDuration(1000L);
            }

            //Синхронизация скоростей
            if (prevKp != null && nextKp != null) {
               // Only interior points are synced. A direction written into nextKp is seen when
               // that point becomes current on the next pass.
               syncSpeeds(prevKp, currentKp, nextKp);
            }
         }
      } catch (IndexOutOfBoundsException ignored) {
      } catch (NullPointerException ignored) {
      }
   }

   public static boolean containsItem(List<Crew> items, Crew item) {
      if (items != null && item != null) {
         for (Crew crew : items) {
            // Matching is by item id, not equals.
            if (crew.getItemId() == item.getItemId()) {
               return true;
            }
         }
      }

      return false;
   }

   public static Integer indexOfItem(List<Crew> items, Crew item) {
      if (items != null && item != null) {
         for (Crew crew : items) {
            if (crew.getItemId() == item.getItemId()) {
               // The position comes from indexOf, so it is that of the first element equal by
               // equals to the matched crew. Null means no id match or a null argument.
               return items.indexOf(crew);
            }
         }
      }

      return null;
   }

   /**
    * Сортировка по расстоянию.
    * Требует наличия информации о расстояниях!
    *
    * @return Отсортированный список
    */
   public static List<Crew> sortedCopy(List<Crew> items) {
      // The input list keeps its order; only the copy is sorted.
      if (items == null) return null;

      List<Crew> sortedList = new ArrayList<>(items);
      Collections.sort(sortedList, createDistanceComparator());
      return sortedList;
   }

   /**
    * Проверка равенства списков.
    */
   public static boolean haveSameItems(List<Crew> list1, List<Crew> list2) {
      if (list1 == null || list2 == null) return false;

      if (list1.isEmpty() && list2.isEmpty()) return true;

      if (list1.size() != list2.size()) return false;

      // The comparison is positional. [A, B] against [B, A] is false even with the same members.
      // Order states are compared ignoring case.
      for (int i = 0; i < list1.size(); i++) {
         Crew firstCrew = list1.get(i);
         Crew secondCrew = list2.get(i);

         if (firstCrew.getItemId() != secondCrew.getItemId() || !firstCrew.getOrderState().equalsIgnoreCase(secondCrew.getOrderState()))
            return false;

      }

      return true;
   }

   // Внутренние методы

   /**
    * Фильтр экипажей по состоянию.
    */
   private static boolean isStatusAllowed(Crew crew) {
      String crewStatus = crew.getOrderState();
      if (TextUtils.isEmpty(crewStatus)) return false;
      // A limit of 1 admits only "free". A limit of 0 also admits "on_order" and "on_break". Any
      // other limit rejects every crew.
      int limit = AvailableCrewCache.getInstance().getLimit();
      return ((limit == 1 && crewStatus.equals("free"))
            || (limit == 0
            && (crewStatus.equals("free") || crewStatus.equals("on_order") || crewStatus.equals("on_break")))
      );
   }

   /**
    * Фильтр экипажей по выбранному типу экипажа и группам клиента.
    */
   private static boolean isEligible(Crew crew) {
      int crewId = crew.getCrewGroupId();
      CrewType crewType = SelectionManager.getInstance().getSelected();

      boolean result = true;

      // With no selection or the default type, every crew passes.
      if (crewType != null && !(crewType instanceof DefaultCrewType)) {
         List<Integer> idGroupCrewsCurrentClient = null;

         ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
         if (clientInfo != null && clientInfo.isUseCrewGroupsFilter()) {
            // The client's group list applies only when that client has enabled the filter.
            idGroupCrewsCurrentClient = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
         }

         int selectedCrewType = SelectionManager.getInstance().getSelected().getCrewTypeId();

         // Фильтрация только по группам клиента
         if (AvailableCrewCache.getInstance().getPageSize() == 0) {
            return ((idGroupCrewsCurrentClient == null || idGroupCrewsCurrentClient.isEmpty()) ||
                  ((idGroupCrewsCurrentClient != null && !idGroupCrewsCurrentClient.isEmpty()) && idGroupCrewsCurrentClient.contains(crewId)));

         } else {
            // Для конкретного типа экипажа показываем только данный тип

            if (selectedCrewType == crewId) {
               result = (idGroupCrewsCurrentClient == null) || (idGroupCrewsCurrentClient.isEmpty())
                     || ((idGroupCrewsCurrentClient != null && !idGroupCrewsCurrentClient.isEmpty()) && idGroupCrewsCurrentClient.contains(crewId));

            } else {
               result = false;
            }
         }
      }

      return result;
   }

   private static void mergeQueues(Crew first, Crew second) {
      Queue<KeyPoint> firstQueue = first.getCoordinateHistory();
      Queue<KeyPoint> secondQueue = second.getCoordinateHistory();

      // When the item ids differ, a non-empty incoming history replaces the old one outright, and
      // no other field is copied.
      if (first.getItemId() != second.getItemId() && !secondQueue.isEmpty()) {
         first.setCoordinateHistory(secondQueue);
      } else {
         if (secondQueue.isEmpty()) {
            // With no incoming points, position and arrival are taken only when the held crew has
            // no history either.
            if (firstQueue.isEmpty()) {
               first.setArrivalTime(second.getArrivalTime());
               first.setLatitude(second.getLatitude());
               first.setLongitude(second.getLongitude());
            }
         } else {
            if (!firstQueue.isEmpty()) {
               // The cast requires the history to be a LinkedList. getLast gives its newest point.
               LinkedList<KeyPoint> firstList = (LinkedList<KeyPoint>) firstQueue;
               for (KeyPoint c : secondQueue) {
                  // The bound rises as points are offered. With a last point at 10:00 and incoming
                  // 09:59, 10:01, 10:00:30, only 10:01 is added.
                  if (!firstQueue.contains(c) && c.getTime().compareTo(firstList.getLast().getTime()) > 0) {
                     firstQueue.offer(c);
                  }
               }
            } else {
               for (KeyPoint c : secondQueue) {
                  firstQueue.offer(c);
               }
            }
            first.setArrivalTime(second.getArrivalTime());
            first.setLatitude(second.getLatitude());
            first.setLongitude(second.getLongitude());
            first.setOrderState(second.getOrderState());

            // Durations are rebuilt before scaling, so the scaling works on the merged route.
            recalculateDurations(firstQueue);
            OrderRouteTracker.scaleRouteDurations(firstQueue, AvailableCrewCache.getInstance().getLastUpdate(),
                  AvailableCrewCache.getInstance().getConnectionTimeout());
         }
      }
   }

   private static void updateDuration(KeyPoint first, KeyPoint second) {
      if (first == null || second == null) return;
      Date date = first.getTime();
      // Zero or negative gaps, such as out-of-order times, become 1000 ms.
      first.setDuration(Math.max(second.getTime().getTime() - date.getTime(), 1000L));
   }

   private static void syncSpeeds(KeyPoint prevKp, KeyPoint currentKp, KeyPoint nextKp) {
      if (prevKp == null || currentKp == null || nextKp == null) return;

      // Скорости предыдущего и следущего пунктов/точек равны, у текущей - нулевая.
      // -> скорость текущей равна скорости предыдущей.
      if (prevKp.getDirection() == nextKp.getDirection() && currentKp.getDirection() == 0) {
         currentKp.setDirection(prevKp.getDirection());
      }

      // Скорость предыдущего пункта/точки ненулевая, у текущей и следующей - нулевая.
      // -> Если данные пунктов/точек сильно не отличаются, то скорость текущей равна скорости предыдущей.
      if (prevKp.getDirection() != 0 && currentKp.getDirection() == 0 && nextKp.getDirection() == 0) {
         if (currentKp.isSamePoint(nextKp)) {
            currentKp.setDirection(prevKp.getDirection());
         }
      }

      // Данные текущего и следующего пунктов/точек близки, у следущего - нулевая скорость.
      // -> скорость следующего равна скорости текущего.
      if (currentKp.isSamePoint(nextKp)) {
         // This rule runs after the two above, so a direction just copied into currentKp can pass
         // on to nextKp.
         if (nextKp.getDirection() == 0) {
            nextKp.setDirection(currentKp.getDirection());
         }
      }
   }

   public static Crew findFirstFree(List<Crew> crews) {
      // Distances are computed with the second argument set to true, unlike the false passed by
      // selectTopItems.
      GeoUtils.updateDistances(crews, true);

      Crew targetCrew = null;

      if (crews == null || crews.size() == 0) return targetCrew;

      // The caller's list is sorted in place.
      Collections.sort(crews, createDistanceComparator());

      for (Crew crew : crews) {
         if (crew == null || TextUtils.isEmpty(crew.getOrderState())) continue;

         // The nearest crew whose state is exactly "free" wins. The result is null when none is
         // free.
         if (crew.getOrderState().equals("free")) {
            targetCrew = crew;
            break;
         }
      }

      return targetCrew;
   }

   private static Comparator<Crew> createDistanceComparator() {
      return (o1, o2) -> {
         return compareByDistance(o1, o2);
      };
   }

   private static Comparator<Crew> createScoreComparator() {
      return (o1, o2) -> {
         return compareByScore(o1, o2);
      };
   }

   private static int compareByDistance(Crew item1, Crew item2) {
      // Double.compare places NaN distances after all others.
      return Double.compare(item1.getDistance(), item2.getDistance());
   }

   // По убыванию рейтинга
   private static int compareByScore(Crew item1, Crew item2) {
      try {
         // Sorts ratings in descending order. For ratings 4.8 and 4.5, (4.5 - 4.8) * 10000 =
         // -3000, so 4.8 comes first. Gaps under 0.00005 round to 0 and compare as equal.
         return (int) Math.round((item2.getRating() - item1.getRating()) * 10000);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return -1;
   }

   public static List<Crew> filterByPositiveScore(List<Crew> crews) {
      if (crews == null) return null;

      List<Crew> dest = new ArrayList<>();

      for (Crew c : crews) {
         // Null crews and ratings of zero or below are dropped before sorting.
         if (c != null && c.getRating() > 0.0) {
            dest.add(c);
         }
      }

      Collections.sort(dest, createScoreComparator());
      return dest;
   }

   public static List<Crew> filterByFlag(List<Crew> crews) {
      if (crews == null) return null;

      List<Crew> dest = new ArrayList<>();

      for (Crew c : crews) {
         // Favourite crews keep their original order.
         if (c.isFavourite()) {
            dest.add(c);
         }
      }

      return dest;
   }
}
