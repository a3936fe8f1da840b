/*
 * Lists the companies offered in the company choice menu, each row showing a name, a selection
 * marker, a comment shown only for the selected company, and a logo loaded from a URL. setVtms
 * replaces the backing list and refreshes it. onCreateViewHolder inflates a row into a
 * VtmViewHolder, and onBindViewHolder passes the Company at that position to its bind. bind loads
 * the logo through Glide from getIconUrl at iconSize by iconSize, without disk caching, with the
 * launcher icon as placeholder and a 250 ms cross-fade.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

/**
 * Адаптер списка таксовязей из меню выбора таксовязи.
 */

public class VtmAdapter extends SelectableAdapter {

    /**
     * Empty until setVtms is called, so the list starts with no rows.
     */
    private List<Company> vtms = new ArrayList<>();
    private Context context;

    public VtmAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return vtms.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVtmViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVtm((VtmViewHolder) holder, position);
    }

    /**
     * Keeps the passed list itself, not a copy, and redraws every row because no changed positions
     * are reported.
     */
    public void setVtms(List<Company> vtms) {
        this.vtms = vtms;
        this.notifyDataSetChanged();
    }

    /**
     * onBindViewHolder casts the holder, so only holders from createVtmViewHolder arrive here.
     */
    public void bindVtm(VtmViewHolder holder, int position) {
        Company car = vtms.get(position);
        holder.bind(car, position);
    }

    public VtmViewHolder createVtmViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vtm, parent, false);
        return new VtmViewHolder(v);
    }

    /**
     * ViewHolder таксовязей из меню выбора таксовязи.
     */
    class VtmViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup container;
        private ImageView checkers;
        private TextView name;
        private TextView comment;
        private ImageView logo;

        // Задаём размеры иконки приложения.
        private final int iconSize = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.round_button_size);

        VtmViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_vtm_view);
            checkers = itemView.findViewById(R.id.item_vtm_checkers);
            name = itemView.findViewById(R.id.item_vtm_name);
            comment = itemView.findViewById(R.id.item_vtm_comment);
            logo = itemView.findViewById(R.id.item_vtm_logo);
        }

        /**
         * Наполняет содержимым элемент.
         */
        void bind(Company vtm, int position) {
            // Both branches set the marker and the comment visibility, because RecyclerView reuses
            // holders and a state left over from an earlier company would otherwise still show.
            name.setText(vtm.getName());
            if (vtm.isSelected()) {
                checkers.setImageDrawable(DrawableUtils.getDrawable(R.drawable.icon_taxi_select));
                comment.setVisibility(View.VISIBLE);
            } else {
                // An unselected row uses a separate icon tinted with the disabled marker colour
                // through DrawableUtils.
                checkers.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.icon_taxi_select_off, R.color.disabled_marker_color));
                // INVISIBLE rather than GONE keeps the layout space the comment takes.
                comment.setVisibility(View.INVISIBLE);
            }

            // Подгружаем лого приложения с помощью библиотеки Glide.
            Glide.with(context)
                    .load(vtm.getIconUrl())
                    .override(iconSize, iconSize)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(logo);

            // Every row is registered, whether selected or not, unlike LanguageAdapter, which
            // leaves some rows without a listener.
            bindClickListener(container, position);
        }
    }
}
