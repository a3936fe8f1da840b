/*
 * Lists vehicle types with their availability for a special-transport order; each row has an icon,
 * name, status and remove button. setTechs copies the given list into the adapter's own list and
 * refreshes it. Binding loads the type's image through Glide under a signature built from its
 * path, falling back to the group icon, and shows an available or unavailable status. Remove taps
 * are reported by position to the OnTechRemoveListener, if one is set.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.driver.model.VehicleAvailability;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class TechAdapter extends SelectableAdapter {

    private OnTechRemoveListener removeListener;
    /**
     * The adapter owns this list and never sets it to null: setTechs replaces its contents, not
     * the reference, so later changes to the caller's list do not reach it.
     */
    private List<VehicleAvailability> techs = new ArrayList<>();

    /**
     * Hides the progress bar once loading ends either way. Returning false lets Glide go on to set
     * the bitmap, or the error drawable, on the view.
     */
    private com.bumptech.glide.request.RequestListener<Bitmap> createGlideListener(final ProgressBar progressBar) {
        return new com.bumptech.glide.request.RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    @Override
    public int getItemCount() {
        return techs != null ? techs.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((TechViewHolder) viewHolder, i);
    }

    public void setTechs(List<VehicleAvailability> newTechs) {
        // Null and empty input both leave an empty list.
        if (newTechs == null || newTechs.isEmpty())
            techs.clear();
        else {
            techs.clear();
            techs.addAll(newTechs);
        }
        // A full refresh, so every visible row is rebound and dividers are recomputed for the new
        // last row.
        notifyDataSetChanged();
    }

    public void setRemoveListener(OnTechRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void bindHolder(TechAdapter.TechViewHolder holder, int position) {
        holder.bindTech(position);
    }

    public TechAdapter.TechViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.list_item_spec_transport, viewGroup, false);
        return new TechAdapter.TechViewHolder(view);
    }

    public interface OnTechRemoveListener {

        /**
         * Receives the position the row had when it was last bound.
         */
        void onRemove(int position);
    }

    public class TechViewHolder extends RecyclerView.ViewHolder {

        private ImageView techIcon;
        private ProgressBar loadWaitBar;
        private ImageView techStatusIcon;
        private TextView techStatus;
        private ImageButton removeButton;
        private TextView techName;
        private View divider;

        TechViewHolder(View itemView) {
            super(itemView);
            loadWaitBar = (ProgressBar) itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = (ImageView) itemView.findViewById(R.id.tech_icon);
            techStatusIcon = (ImageView) itemView.findViewById(R.id.tech_status_icon);
            techStatus = (TextView) itemView.findViewById(R.id.tech_status);
            removeButton = (ImageButton) itemView.findViewById(R.id.remove_tech);
            techName = (TextView) itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
        }

        private void onRemoveClicked(int position, View view) {
            if (removeListener != null) {
                removeListener.onRemove(position);
            }
        }

        void bindTech(int position) {
            // The position comes from RecyclerView, so it is within 0 to getItemCount() - 1 of the
            // current list.
            VehicleAvailability vehicleAvailability = techs.get(position);
            if (vehicleAvailability != null) {
                Context context = TaxophoneApplication.getContext();

                CrewType crewType = vehicleAvailability.crewGroup;
                if (crewType != null) {
                    if (!TextUtils.isEmpty(crewType.getName())) {
                        techName.setText(crewType.getName());
                    }
                    // Cleared first so a recycled row does not keep showing the previous type's
                    // icon while the new image loads.
                    techIcon.setImageDrawable(null);
                    if (!TextUtils.isEmpty(crewType.getImgPath())) {
                        loadWaitBar.setVisibility(View.VISIBLE);
                        // Disk caching is turned off, so only the memory cache can reuse the
                        // bitmap, and the path-based signature keys it. On failure the group icon
                        // is shown instead.
                        com.bumptech.glide.Glide.with(context)
                                .asBitmap()
                                .signature(new TechAdapter.TechIconKey(crewType))
                                .load(crewType.getImgPath())
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                .error(Crew.getGroupIcon(crewType))
                                .listener(TechAdapter.this.createGlideListener(loadWaitBar))
                                .into(techIcon);
                    } else {
                        // With no image path there is nothing to load, so the group icon is set at
                        // once and the progress bar is hidden.
                        loadWaitBar.setVisibility(View.GONE);
                        techIcon.setImageDrawable(Crew.getGroupIcon(crewType));
                    }

                    // The status icon and text come from the availability flag: a green-style
                    // available icon, or a tinted unavailable icon with the matching string.
                    if (vehicleAvailability.available) {
                        techStatusIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_tech_available,
                                R.color.spec_tech_btn_pressed));
                        techStatus.setText(R.string.special_transport_create_order_tech_available);
                    } else {
                        techStatusIcon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_tech_unavailable,
                                R.color.enabled_heart_color));
                        techStatus.setText(R.string.special_transport_create_order_tech_unavailable);
                    }
                }

                // The lambda captures the position at bind time, and that is the value onRemove
                // later receives.
                removeButton.setOnClickListener(view -> onRemoveClicked(position, view));
                if (TechAdapter.this.techs != null && TechAdapter.this.techs.size() > 0) {
                    // Every row except the last shows the divider. With 3 techs, rows 0 and 1 show
                    // it and row 2 hides it; INVISIBLE keeps the divider's space in the layout.
                    if (position != TechAdapter.this.techs.size() - 1) {
                        divider.setVisibility(View.VISIBLE);
                    } else {
                        divider.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    // Glide signature keyed by the crew type's image path; a random key is used when no path is set.
    static class TechIconKey implements com.bumptech.glide.load.Key {

        /**
         * This hash is the only identity of the key: two keys built from the same path are equal
         * and write the same bytes to the digest.
         */
        private final int idHash;

        TechIconKey(CrewType crewType) {
            // A random UUID makes every key built without a path differ from all others. bindTech
            // only builds keys when a path is present.
            String key = crewType == null || TextUtils.isEmpty(crewType.getImgPath())
                    ? UUID.randomUUID().toString()
                    : crewType.getImgPath();
            idHash = key.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Writes the four-byte hash at the start of a 32-byte buffer and feeds the whole
            // buffer into the digest, trailing zero bytes included.
            messageDigest.update(ByteBuffer.allocate(32).putInt(idHash).array());
        }

        @Override
        public boolean equals(Object obj) {
            // Kept consistent with hashCode, since Glide matches memory cache entries by equality
            // of the signature.
            return obj instanceof TechAdapter.TechIconKey && idHash == ((TechAdapter.TechIconKey) obj).idHash;
        }

        @Override
        public int hashCode() {
            return idHash;
        }
    }
}
