/*
 * Shows the clients held by the ClientRepository singleton as a horizontal list and lets the user
 * pick one. Construction inflates the layout, fills the adapter from the repository, attaches a
 * horizontal layout manager and subscribes to the repository's client subject. Each emission from
 * that subject reloads the list and scrolls to the selected client on the main thread. Taps change
 * the selection only while the view is selectable. Touch down and up events and each finished
 * selection go to an optional ClientTypeListener, and the subscription lasts until release() is
 * called.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class ClientTypeHorizontalListView extends BaseView {

    private ClientTypeAdapter adapter;
    private Disposable subscription;
    private ClientTypeListener listener;

    private RecyclerView recyclerView;

    /**
     * False until setSelectable(true) is called, so taps are ignored by default.
     */
    private boolean selectable;

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        final View root = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

        recyclerView = root.findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());

        // The adapter must exist before setupLayoutManager runs, because that method hands the
        // adapter field to the RecyclerView; swapping the two calls would attach null.
        setupAdapter();
        setupLayoutManager();
        subscribeToData();
    }

    private void setupLayoutManager() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();
        final ClientRepository clientRepository = ClientRepository.getInstance();
        adapter.setItems(clientRepository.getClients());
        adapter.setOnItemSelectedListener((position) -> onItemSelected(clientRepository, position));
    }

    private void onItemSelected(ClientRepository clientRepository, int position) {
        // While not selectable a tap has no effect at all: no authorization flag, no selection
        // change and no listener callback.
        if (!selectable) return;
        AuthManager.getInstance().setAuthorized(true);
        ClientInfo item = clientRepository.getClients().get(position);
        if (item != null) {
            clientRepository.selectClient(item);

            SelectionManager.getInstance().setLoaded(true);
            adapter.notifyDataSetChanged();
            // The index is looked up again from the repository instead of reusing position, so the
            // scroll follows whatever the repository now reports as selected.
            int p = getPositionOfSelectedClientInfo();
            recyclerView.scrollToPosition(p);

            if (listener != null) {
                listener.onCleared();
            }
        }
    }

    private void subscribeToData() {
        subscription = ClientRepository.getInstance()
                .getClientSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDataChanged, ClientTypeHorizontalListView::logError);
    }

    /**
     * The emitted client is ignored; any emission reloads the whole list.
     */
    private void onDataChanged(ClientInfo info) throws Exception {
        refreshViews();
    }

    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only ACTION_DOWN and ACTION_UP are forwarded; moves and cancels are not
                // reported.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (listener != null) listener.onTouchDown();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (listener != null) listener.onTouchUp();
                        break;
                }

                // The default result is false, so this listener only observes gestures and leaves
                // scrolling and item taps to the RecyclerView.
                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    /**
     * Returns the index of the first entry equal to the selected client, or 0 when the list or
     * selection is null or nothing matches. For clients [A, B, C] with B selected it returns 1,
     * and with D selected it returns 0, so the list scrolls to the start.
     */
    private int getPositionOfSelectedClientInfo() {
        List<ClientInfo> itemList = ClientRepository.getInstance().getClients();
        if (itemList == null) return 0;

        ClientInfo selectedItem = ClientRepository.getInstance().getSelectedClient();
        if (selectedItem == null) return 0;

        int count = itemList.size();
        for (int i = 0; i < count; ++i) {
            ClientInfo item = itemList.get(i);

            if (item != null && item.equals(selectedItem)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    protected void refreshViews() {
        adapter.setItems(ClientRepository.getInstance().getClients());
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(getPositionOfSelectedClientInfo());
    }

    public void release() {
        // Nulling the field after disposal turns later calls into no-ops.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    private static void logError(Throwable e) throws Exception {
        AppLogger.getInstance().logException(e);
    }

    public void setListener(ClientTypeListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public interface ClientTypeListener {
        void onTouchUp();

        void onCleared();

        void onTouchDown();
    }

}
