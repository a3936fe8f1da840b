/*
 * Shows a list of clients in a RecyclerView, each row giving the client's name and a label for its
 * type, and highlights the row that matches the client currently selected in ClientRepository.
 * RecyclerView calls onCreateViewHolder and onBindViewHolder, which forward to createHolder and
 * bindHolder. bindHolder hands only the position to the holder, and the holder reads the item from
 * the adapter's list. Row clicks are wired through bindClickListener from SelectableAdapter. The
 * list stays null until setItems is called, so every reader of items checks for null first.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class ClientTypeAdapter extends SelectableAdapter {

    /**
     * Null until setItems runs. setItems turns a null argument into an empty list and does not
     * notify RecyclerView of the change.
     */
    private List<ClientInfo> items;

    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout rootView;
        private TextView nameView;
        private TextView descView;

        public ClientTypeViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root_view);
            nameView = itemView.findViewById(R.id.client_type_name);
            descView = itemView.findViewById(R.id.client_type_desc);
        }

        private void bindType(ClientInfo client) {
            nameView.setText(client.getName());

            // ENTITY gets its own label, while INDIVIDUAL and any other type fall through to the
            // individual label.
            switch (client.getClientType()) {
                case ENTITY:
                    descView.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                case INDIVIDUAL:
                default:
                    descView.setText(R.string.activity_balance_item_client_type_individual);
                    break;
            }
        }

        /**
         * Restyles only when a selected client exists. The matching row gets the rounded
         * background and accent text, and every other row gets a transparent background and
         * secondary accent text. With no selection the row keeps whatever styling it already has.
         */
        private void applySelection(ClientInfo client, ClientInfo selectedClient) {
            Context context = TaxophoneApplication.getAppContext();

            if (selectedClient != null) {
                if (selectedClient.equals(client)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    rootView.setBackgroundResource(android.R.color.transparent);
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.secondary_accent_color));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.secondary_accent_color));
                }
            }
        }

        void bind(int position) {
            // Guards against a missing list or a stale position, for example position 3 after the
            // list has shrunk to 3 items.
            if (items == null || position < 0 || position >= items.size()) {
                return;
            }

            ClientInfo client = items.get(position);
            // The selection is read fresh on each bind, so a row reflects a new selection only
            // after it is rebound.
            ClientInfo selectedClient = ClientRepository.getInstance().getSelectedClient();

            if (client != null) {
                bindType(client);
                applySelection(client, selectedClient);
                bindClickListener(rootView, position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ClientTypeViewHolder) holder, position);
    }

    public void setItems(List<ClientInfo> items) {
        this.items = (items == null) ? new ArrayList<>() : items;
    }

    public void bindHolder(ClientTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    public ClientTypeViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_horizontal_adapter_view, parent, false);
        return new ClientTypeViewHolder(view);
    }
}
