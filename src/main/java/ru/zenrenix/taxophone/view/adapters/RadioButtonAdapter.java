/*
 * Lists clients as radio-button rows in a RecyclerView. Each row shows a fixed icon, a title from
 * ClientRepository for the client's type, an optional subtitle, and a radio image that is active
 * only for the client currently selected in ClientRepository. RecyclerView callbacks forward to
 * createHolder and bindHolder, bindHolder fetches the client by position, and row clicks go
 * through bindClickListener from SelectableAdapter. setItems swaps the list without notifying
 * RecyclerView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class RadioButtonAdapter extends SelectableAdapter {
    private List<ClientInfo> items = new ArrayList<>();
    /**
     * Used to load the inactive radio image. The active image comes from the themed DrawableUtils
     * lookup.
     */
    private Context context;

    public RadioButtonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((RadioButtonViewHolder) holder, position);
    }

    public void setItems(List<ClientInfo> items) {
        this.items = items;
    }

    public void bindHolder(RadioButtonViewHolder holder, int position) {
        holder.bind(this.items.get(position), position);
    }

    public RadioButtonViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_radio_button_view, parent, false);
        return new RadioButtonViewHolder(view);
    }

    class RadioButtonViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;

        RadioButtonViewHolder(View view) {
            super(view);
            rootView = view.findViewById(R.id.item_radio_button_view);
            iconView = view.findViewById(R.id.item_radio_button_icon);
            titleView = view.findViewById(R.id.item_radio_button_title);
            subtitleView = view.findViewById(R.id.item_radio_button_subtitle);
            imageView = view.findViewById(R.id.tem_radio_button_image);
        }

        void bind(ClientInfo clientInfo, int position) {
            iconView.setImageDrawable(DrawableUtils.getDrawable(R.drawable.ic_beznal));

            // The title comes from ClientRepository for this client rather than from the client's
            // own name.
            titleView.setText(ClientRepository.getInstance().getClientTypeNameRes(clientInfo));

            // INDIVIDUAL clients clear and hide the subtitle, and ENTITY clients show their name
            // in it.
            switch (clientInfo.getClientType()) {
                case INDIVIDUAL:
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    break;
                case ENTITY:
                    subtitleView.setText(clientInfo.getName());
                    subtitleView.setVisibility(View.VISIBLE);
                    break;
            }

            // The selection is read on every bind and matched by comparing ids rather than the
            // ClientInfo objects themselves.
            ClientInfo selectedClient = ClientRepository.getInstance().getSelectedClient();

            // A null selection means every row shows the inactive image.
            if (selectedClient != null && selectedClient.getId() == clientInfo.getId()) {
                imageView.setImageDrawable(DrawableUtils.getThemedDrawable(R.drawable.icon_radio_button_active));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive));
            }

            bindClickListener(rootView, position);
        }
    }
}
