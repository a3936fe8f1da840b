package ru.zenrenix.taxophone.view.adapters;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;
import ru.zenrenix.taxophone.view.view.cancel.AddressItem;

public class AddressAdapter extends SelectableAdapter {

    private ArrayList<AddressItem> addresses = new ArrayList<>();

    class AddressViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;
        private ImageView iconView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView noteView;

        AddressViewHolder(View itemView) {
            super(itemView);
            rootView = (ViewGroup) itemView.findViewById(R.id.item_address_root);
            iconView = (ImageView) itemView.findViewById(R.id.item_address_icon);
            titleView = (TextView) itemView.findViewById(R.id.item_address_title);
            subtitleView = (TextView) itemView.findViewById(R.id.item_address_subtitle);
            noteView = (TextView) itemView.findViewById(R.id.item_address_note);
        }

        private Drawable getIcon(AddressItem.AddressType type) {
            if (type == null) {
                return null;
            }
            switch (type) {
                case HOUSE:
                    return DrawableUtils.getTintedDrawable(R.drawable.icon_house, R.color.secondary_text_color);
                case STREET:
                    return DrawableUtils.getTintedDrawable(R.drawable.icon_street, R.color.secondary_text_color);
                case POINT:
                    return DrawableUtils.getTintedDrawable(R.drawable.icon_point, R.color.secondary_text_color);
                default:
                    return null;
            }
        }

        void bind(AddressItem item, int position) {
            iconView.setImageDrawable(getIcon(item.getType()));

            String title = TextUtils.isEmpty(item.getLabel()) ? item.getAddress() : item.getLabel();
            titleView.setText(title);

            String subtitle = TextUtils.equals(title, item.getAddress()) ? item.getDetails() : item.getAddress();
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

            noteView.setText(item.getNote());
            noteView.setVisibility(item.hasPlace() && !TextUtils.isEmpty(item.getNote()) ? View.VISIBLE : View.GONE);

            bindClickListener(rootView, position);
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_address, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AddressViewHolder) holder).bind(addresses.get(position), position);
    }

    public void setAddresses(ArrayList<AddressItem> addresses) {
        this.addresses = (addresses == null) ? new ArrayList<>() : addresses;
    }
}
