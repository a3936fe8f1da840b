/*
 * Keeps one shared cache of cancel reasons and decides whether they apply to the current order.
 * fetchReasons loads the list through CancelReasonLoader and stores it, after which getReasons
 * returns it (null before any load). isReasonAvailable combines the config flag from
 * CancelReasonFeature with the order held by OrderManager.
 */
package ru.zenrenix.taxophone.provider.cancelreasons;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.cancelreasons.api.CancelReasonFeature;
import ru.zenrenix.taxophone.provider.cancelreasons.api.CancelReasonLoader;
import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;

public class CancelReasonRepository {
  private CancelReasonFeature feature = new CancelReasonFeature();
  private List<CancelReason> reasons;

  private static CancelReasonRepository instance;

  private CancelReasonRepository() {
  }

  public static CancelReasonRepository getInstance() {
    if (instance == null) {
      synchronized (CancelReasonRepository.class) {
        if (instance == null) {
          instance = new CancelReasonRepository();
        }
      }
    }

    return instance;
  }

  public boolean isReasonAvailable() {
    Order order = OrderManager.getInstance().getOrder();
    if (order == null) {
      return false;
    }

    boolean isFeatureEnabled = feature.isEnabled();
    // Example: with the flag on, a non-preorder gives true and a preorder not yet due gives false.
    // With the flag off the result is always false.
    boolean regularOrder = isFeatureEnabled && !order.isPreorderInfo();
    boolean dueOrder = isFeatureEnabled && order.isPreorderInfo() && order.isPreorderDue();
    return regularOrder || dueOrder;
  }

  private static List<CancelReason> loadReasons(String authToken) throws Exception {
    return CancelReasonLoader.fetchCancelReasons(authToken);
  }

  private List<CancelReason> storeReasons(List<CancelReason> list) throws Exception {
    reasons = list;
    return list;
  }

  public List<CancelReason> getReasons() {
    return reasons;
  }

  public Completable fetchReasons() {
    // A null or empty cache starts a load, so an empty server list is requested again on the next
    // call.
    if (reasons == null || reasons.isEmpty()) {
      // The token is read when fetchReasons is called, but the network call runs only when the
      // returned Completable is subscribed.
      String authToken = AuthManager.getInstance().getAuthToken();
      Single<List<CancelReason>> observable =
          Single.fromCallable(() -> loadReasons(authToken))
                    .map(this::storeReasons);
      return observable.ignoreElement();
    }
    return Completable.complete();
  }

  /**
   * Clears only the static reference. The next getInstance builds a repository with no cached
   * reasons, while existing references keep theirs.
   */
  public void reset() {
    instance = null;
  }
}
