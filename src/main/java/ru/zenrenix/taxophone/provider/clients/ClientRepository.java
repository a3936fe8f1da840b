/*
 * Keeps one shared list of clients for the current auth token, loaded through ClientsLoader. The
 * list is reduced to a single individual plus the entities that pass balance checks, then sorted
 * with entities first. The chosen client is tracked by an id saved in preferences under
 * "client_id", and findCurrentClient resolves that id against the list with fallbacks. Loading,
 * whether asynchronous or synchronous, filters the list and then selects a client. Selecting saves
 * the id, updates the session and either emits on clientSubject or flushes SelectionManager,
 * depending on the authorization flag.
 */
package ru.zenrenix.taxophone.provider.clients;

import io.reactivex.Single;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.order.data.ClientsLoader;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;
import ru.zenrenix.taxophone.provider.session.SessionManager;

public class ClientRepository {
  /**
   * Completes after each successful reload and is then replaced, so callers must fetch it through
   * getLoadingState before each reload to see the next completion.
   */
  private PublishSubject loadingState = PublishSubject.create();
  /**
   * Null until the first load succeeds, and replaced as a whole by keepActiveClients on every
   * load.
   */
  private List<ClientInfo> clients;
  /**
   * Emits a client only when a selection happens while AuthManager reports itself authorized.
   */
  private PublishProcessor<ClientInfo> clientSubject = PublishProcessor.create();

  /**
   * Set by markNeedsRefresh and used up by the next applySelectedClient, which resets prices once.
   */
  private boolean needsRefresh;

  private static ClientRepository instance;

  private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

  /**
   * Lazy singleton created under a class lock, with a second null check so two threads cannot each
   * create an instance.
   */
  public static ClientRepository getInstance() {
    if (instance == null) {
      synchronized (ClientRepository.class) {
        if (instance == null) {
          instance = new ClientRepository();
        }
      }
    }

    return instance;
  }

  public PublishSubject getLoadingState() {
    return loadingState;
  }

  public ClientInfo getSelectedClient() {
    return findCurrentClient();
  }

  public List<ClientInfo> getClients() {
    return clients;
  }

  public boolean hasActiveClient() {
    // True only when an auth token exists, the list is non-empty and the saved or fallback client
    // resolves.
    boolean hasActiveClient = AuthManager.getInstance().hasAuthToken()
            && (clients != null && clients.size() > 0)
            && findCurrentClient() != null;

      return hasActiveClient;
  }

  public String getSelectedClientName() {
    ClientInfo client = getSelectedClient();
    // The email serves as the display name.
    return client == null ? null : client.getEmail();
  }

  public void reloadClients() {
    // Fetches and stores on the io scheduler and completes loadingState after success. Errors go
    // to the logger, and the disposable is kept so clearSubscriptions can cancel it.
    io.reactivex.disposables.Disposable disposable = getInstance().loadClients().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
            .doOnSuccess(this::notifyLoadingDone)
            .subscribe(ClientRepository::onClientsLoaded, AppLogger.getInstance()::logException);
    disposables.add(disposable);
  }

  public void loadClientsSync() throws IOException {
    // Runs on the calling thread and lets IOException from the loader propagate.
    keepActiveClients(ClientsLoader.loadClients(AuthManager.getInstance().getAuthToken()));

    int id = getSavedClientId();
    // Selects only when no id is saved or the saved id survived filtering, so a saved id that was
    // filtered out is left unchanged.
    if (id == -1 || containsClientId(id)) {
      selectClient(findCurrentClient());
    }
  }

  public Single<List<ClientInfo>> loadClients() {
    AppLogger.getInstance().logTaggedMessage(ClientRepository.class, "LOADING", "I started");
    // Without a token no fetch is attempted and the Single fails with IOException.
    if (AuthManager.getInstance().hasAuthToken()) {
      String authToken = AuthManager.getInstance().getAuthToken();
      // The fetch runs on subscription, using the token read at call time, and storeClients runs
      // before subscribers get the list.
      return Single.fromCallable(() -> fetchClients(authToken))
              .doOnSuccess(this::storeClients);
    }

    return Single.error(new IOException());
  }

  public ClientInfo findClientById(int id) {
    if (clients != null) {
      for (ClientInfo info : clients) {
        if (info.getId() == id) {
          return info;
        }
      }
    }
    return null;
  }

  // Orders entities before individuals.
  private static int compareClients(ClientInfo info1, ClientInfo info2) {
    // Nulls and same-group pairs compare as equal, and Collections.sort is stable, so input order
    // is kept within each group.
    if (info1 != null && info2 != null) {
      if (info1.getClientType() == ClientInfo.ClientType.INDIVIDUAL && info2.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
        return 1;
      }
      if (info2.getClientType() == ClientInfo.ClientType.INDIVIDUAL && info1.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
        return -1;
      }
    }
    return 0;
  }

  public int getClientTypeNameRes(ClientInfo info) {
    if (info != null) {
      // Only ENTITY maps to the entity label, and every other type falls through to the individual
      // label.
      switch (info.getClientType()) {
        case ENTITY:
          return R.string.activity_balance_item_client_type_entity;
      }
    }
    return R.string.activity_balance_item_client_type_individual;
  }

  private static List<ClientInfo> fetchClients(String authToken) throws Exception {
    return ClientsLoader.loadClients(authToken);
  }

  private void storeClients(List<ClientInfo> received) throws Exception {
    keepActiveClients(received);

    ClientInfo clientInfo = findCurrentClient();
    if (clientInfo != null) {
      selectClient(clientInfo);
    }
  }

  private void keepActiveClients(List<ClientInfo> received) {
    // Deduplicates, then filters, then sorts. Example: [individual 7, entity 3, individual 2]
    // becomes [entity 3, individual 2].
    clients = keepSingleIndividual(received);
    clients = filterActiveEntities(clients);
    Collections.sort(clients, getComparator());
  }

  // Keeps only the individual client with the lowest id, appended at the end.
  private List<ClientInfo> keepSingleIndividual(List<ClientInfo> input) {
    List<ClientInfo> result = new ArrayList<>();
    ClientInfo oneIndividual = null;
    for (ClientInfo info : input) {
      if (info != null) {
        if (info.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
          // The lowest id wins, and on equal ids the first one seen is kept.
          if (oneIndividual == null || oneIndividual.getId() > info.getId()) {
            oneIndividual = info;
          }
        } else {
          result.add(info);
        }
      } else {
        result.add(info);
      }
    }
    if (oneIndividual != null) {
      result.add(oneIndividual);
    }
    return result;
  }

  // Drops cashless entities whose balance is below the configured minimums.
  private List<ClientInfo> filterActiveEntities(List<ClientInfo> input) {
    List<ClientInfo> result = new ArrayList<>();
    for (ClientInfo info : input) {
      // Only cashless entities are checked; individuals, non-cashless entities and nulls pass
      // through unchanged.
      if (info != null && info.isUseCashless() && info.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
        double balance = info.getBalance();
        double minBalance = info.getMinBalance();
        double minBalanceForCashless = info.getMinBalanceForCashless();
        // Example: balance 50 with only useMinBalance set and minBalance 100 is dropped. When
        // neither flag is set, the entity is kept.
        if (info.isUseMinBalance() && !info.isUseMinBalanceForCashless()) {
          if (balance < minBalance) {
            continue;
          }
        } else if (info.isUseMinBalanceForCashless() && !info.isUseMinBalance()) {
          if (balance < minBalanceForCashless) {
            continue;
          }
        } else if (info.isUseMinBalanceForCashless() && info.isUseMinBalance()) {
          // With both flags set, the balance must reach the larger of the two minimums.
          if (balance < minBalance || balance < minBalanceForCashless) {
            continue;
          }
        }
      }

      result.add(info);
    }

    return result;
  }

  private int getSavedClientId() {
    // -1 means no client has been saved yet.
    int clientId = PreferencesStore.getIntPref("client_id", -1);
    return clientId;
  }

  private ClientInfo findCurrentClient() {
    ClientInfo selectedInfo = null;

    int clientId = getSavedClientId();
    if (clientId != -1) {
      selectedInfo = findClientById(clientId);
      if (selectedInfo != null) {
        return selectedInfo;
      }

      if (clients != null && clients.size() > 0) {
        // A saved id of 0 that is not in the list falls back to the first individual, and any
        // other missing id falls back to the first element.
        if (clientId == 0) {
          for (ClientInfo info : clients) {
            if (info.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
              return info;
            }
          }
        }

        return clients.get(0);
      }
    } else {
      // With nothing saved, the first entity is preferred, and otherwise the first element is
      // used.
      if (clients != null && clients.size() > 0) {
        for (ClientInfo info : clients) {
          if (info.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
            return info;
          }
        }

        return clients.get(0);
      }
    }

    // Reached only when the list is null or empty, so the result is null.
    return selectedInfo;
  }

  private Comparator<ClientInfo> getComparator() {
    return ClientRepository::compareClients;
  }

  private static void onClientsLoaded(List<ClientInfo> clients) throws Exception {
  }

  private void notifyLoadingDone(List<ClientInfo> clients) throws Exception {
    loadingState.onComplete();
    // A fresh subject lets the next reload signal completion again.
    loadingState = PublishSubject.create();
  }

  public void selectClient(ClientInfo clientInfo) {
    if (clientInfo != null) {
      // The id is saved before applying, so later findCurrentClient calls resolve to this client.
      PreferencesStore.putIntPref("client_id", clientInfo.getId());
      applySelectedClient(clientInfo);
    }
  }

  private void applySelectedClient(ClientInfo clientInfo) {
    if (clientInfo != null) {
      SessionManager.getInstance().saveInvitePromoCode();
      SessionManager.getInstance().applyDefaultServer();
    }

    if (needsRefresh) {
      needsRefresh = false;
      ru.zenrenix.taxophone.provider.price.PriceManager.getInstance().resetPrices();
    }

    AuthManager authManager = AuthManager.getInstance();
    if (clientInfo != null) {
      // The authorized flag is cleared as it is used, so clientSubject emits once for each time
      // the flag is set.
      if (authManager.isAuthorized()) {
        authManager.setAuthorized(false);
        clientSubject.onNext(clientInfo);
      } else {
        SelectionManager.getInstance().flush();
      }
    }
  }

  public void clearSubscriptions() {
    // clear disposes pending loads but keeps the container usable for later reloads.
    disposables.clear();
  }

  public PublishProcessor<ClientInfo> getClientSubject() {
    return clientSubject;
  }

  public boolean hasMultipleClients() {
    return clients != null && clients.size() > 1;
  }

  public void markNeedsRefresh() {
    needsRefresh = true;
  }

  public boolean containsClientId(int id) {
    if (clients != null) {
      for (ClientInfo client : clients) {
        // Null entries are skipped.
        if (client != null && client.getId() == id) {
          return true;
        }
      }
    }

    return false;
  }
}
