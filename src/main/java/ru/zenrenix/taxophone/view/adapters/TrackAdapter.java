package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;
import ru.zenrenix.taxophone.view.adapters.touch.ItemMoveListener;
import ru.zenrenix.taxophone.view.adapters.touch.TouchStateListener;
import ru.zenrenix.taxophone.view.adapters.touch.ViewHolderAction;

public class TrackAdapter extends SelectableAdapter implements ItemMoveListener {

    private List<AddressBeforeCreating> points = new ArrayList<>();
    private OnChangedListener changeListener;
    private ViewHolderAction dragHelper;

    public interface OnChangedListener {
        void onChanged();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements TouchStateListener {

        private ViewGroup rootView;
        private TextView titleView;
        private ImageView dragView;

        TrackViewHolder(View itemView) {
            super(itemView);
            rootView = (ViewGroup) itemView.findViewById(R.id.item_track_root);
            titleView = (TextView) itemView.findViewById(R.id.item_track_title);
            dragView = (ImageView) itemView.findViewById(R.id.item_track_drag);
        }

        @SuppressLint("ClickableViewAccessibility")
        void bind(AddressBeforeCreating point) {
            titleView.setText(point.getFullAddress());
            dragView.setOnTouchListener((v, event) -> onDragTouch(event));
            rootView.setOnClickListener(v -> notifySelected(getAdapterPosition(), v));
        }

        private boolean onDragTouch(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && dragHelper != null) {
                dragHelper.apply(this);
            }
            return false;
        }

        @Override
        public void onSelectedChanged() {
            itemView.setSelected(true);
        }

        @Override
        public void onClearedState() {
            itemView.setSelected(false);
            itemView.setAlpha(1f);
            itemView.setTranslationX(0f);
        }
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_track_point, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TrackViewHolder) holder).bind(points.get(position));
    }

    @Override
    public void onItemSwiped(int position) {
        if (position < 0 || position >= points.size()) {
            return;
        }
        points.remove(position);
        notifyItemRemoved(position);
        notifyChanged();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= points.size() || toPosition >= points.size()) {
            return;
        }
        Collections.swap(points, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        notifyChanged();
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    // The list is edited in place, so the owner sees the new order of the points
    public void setPoints(List<AddressBeforeCreating> points) {
        this.points = (points == null) ? new ArrayList<>() : points;
    }

    public void setChangeListener(OnChangedListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setDragHelper(ViewHolderAction dragHelper) {
        this.dragHelper = dragHelper;
    }
}
