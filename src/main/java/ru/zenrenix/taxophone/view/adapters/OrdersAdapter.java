/*
 * Shows a list of taxi orders in a RecyclerView, one row per OrderInfo, with a crew image, a crew
 * or price line, the order status and the pickup and drop-off addresses. setOrders replaces the
 * list, and each OrderViewHolder.bind fills its row from one OrderInfo through a fixed chain of
 * bind helpers. Crew photos are loaded through AvailableCrewCache on the io scheduler and applied
 * on the main thread, and every subscription goes into one CompositeDisposable that dispose()
 * clears. Each image load first tags the ImageView with its Crew, and a late result is applied
 * only if that tag still points to the same Crew.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBase;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderInfo;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;

public class OrdersAdapter extends SelectableAdapter {

    private List<OrderInfo> orderItems = new ArrayList<>();

    /**
     * Holds every crew-photo subscription started by the load methods; dispose() clears it, which
     * cancels loads still running and still allows new ones to be added afterwards.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Used by the view holders to resolve colors and strings.
     */
    private Context context;

    public OrdersAdapter(Context context) {
        this.context = context;
    }

    /**
     * Tags the view with this crew before the async load starts; a recycled view that is rebound
     * to another crew, or reset by bindCrewImage, changes the tag, so the old result is dropped.
     */
    private void loadCrewImage(Crew crew, CrewType crewType, ImageView crewImage) {

        crewImage.setTag(R.id.crew_img, crew);
        io.reactivex.disposables.Disposable disposable = AvailableCrewCache.getInstance().loadCrewPhotoAsync(crew)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(loadedCrew -> {
                    // The check compares references, not equality, so only the exact Crew object
                    // tagged for this bind may set the image.
                    if (crewImage.getTag(R.id.crew_img) == crew) {
                        applyCrewImageOrPlaceholder(crew, crewType, crewImage, loadedCrew);
                    }
                }, throwable -> {
                    if (crewImage.getTag(R.id.crew_img) == crew) {
                        // On a load error the crew type's group icon is shown, but only if the
                        // view still belongs to this crew.
                        crewImage.setImageDrawable(Crew.getGroupIcon(crewType));
                    }
                });

        disposables.add(disposable);
    }

    /**
     * Decodes the loaded crew's getEtaText string from Base64 with default flags and gives the
     * bytes to Glide as a bitmap. The check is for null only, so an empty string still reaches
     * Glide, and when the text is null the view keeps whatever it already shows.
     */
    private static void applyCrewImage(Crew crew, CrewType crewType, ImageView crewImage, Crew loadedCrew) throws Exception {

        if (loadedCrew.getEtaText() != null) {
            com.bumptech.glide.Glide.with(TaxophoneApplication.getInstance())
                    .asBitmap()
                    .load(Base64.decode(loadedCrew.getEtaText(), 0))
                    .placeholder(Crew.getGroupIcon(crewType))
                    .into(crewImage);
        }
    }

    /**
     * Same tag-guarded load as loadCrewImage, but the success path goes to applyCrewImage, which
     * sets no image when the loaded text is null.
     */
    private void loadCrewImageOrPlaceholder(Crew crew, CrewType crewType, ImageView crewImage) {

        crewImage.setTag(R.id.crew_img, crew);
        io.reactivex.disposables.Disposable disposable = AvailableCrewCache.getInstance().loadCrewPhotoAsync(crew)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(loadedCrew -> {
                    if (crewImage.getTag(R.id.crew_img) == crew) {
                        applyCrewImage(crew, crewType, crewImage, loadedCrew);
                    }
                }, throwable -> {
                    if (crewImage.getTag(R.id.crew_img) == crew) {
                        crewImage.setImageDrawable(Crew.getGroupIcon(crewType));
                    }
                });

        disposables.add(disposable);
    }

    /**
     * When the loaded crew has non-empty getEtaText, its Base64-decoded bytes are loaded with
     * Glide, which caches the source data on disk; otherwise the crew type's group icon is set at
     * once.
     */
    private static void applyCrewImageOrPlaceholder(Crew crew, CrewType crewType, ImageView crewImage, Crew loadedCrew) throws Exception {

        if (!TextUtils.isEmpty(loadedCrew.getEtaText())) {
            com.bumptech.glide.Glide.with(TaxophoneApplication.getInstance())
                    .asBitmap()
                    .load(Base64.decode(loadedCrew.getEtaText(), 0))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                    .placeholder(Crew.getGroupIcon(crewType))
                    .into(crewImage);
        } else {
            crewImage.setImageDrawable(Crew.getGroupIcon(crewType));
        }
    }

    @Override
    public int getItemCount() {
        return orderItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((OrderViewHolder) holder, position);
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws every row.
     */
    public void setOrders(List<OrderInfo> items) {
        orderItems = items;
        notifyDataSetChanged();
    }

    public void bindItemViewHolder(OrderViewHolder holder, int position) {
        holder.bind(orderItems.get(position), position);
    }

    /**
     * Every row uses the same layout whatever the view type.
     */
    public OrderViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.list_item_orders, parent, false);
        return new OrderViewHolder(itemView);
    }

    /**
     * Call when the list goes away, so that pending photo loads stop updating the views.
     */
    public void dispose() {
        disposables.clear();
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup root;
        private ImageView crewImage;
        private TextView crewDesc;
        private TextView orderState;
        private TextView orderStateComment;
        private TextView addressFromTitle;
        private TextView addressFromSubtitle;
        private TextView addressToTitle;
        private TextView addressToSubtitle;

        OrderViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.item_orders_view);
            crewImage = itemView.findViewById(R.id.crew_img);
            crewDesc = itemView.findViewById(R.id.crew_desc);
            orderState = itemView.findViewById(R.id.order_state);
            orderStateComment = itemView.findViewById(R.id.order_state_comment);
            addressFromTitle = itemView.findViewById(R.id.address_from_title);
            addressFromSubtitle = itemView.findViewById(R.id.address_from_subtitle);
            addressToTitle = itemView.findViewById(R.id.address_to_title);
            addressToSubtitle = itemView.findViewById(R.id.address_to_subtitle);
        }

        /**
         * Shows the group icon in a square of medium_extra_large_margin. Clearing the tag makes
         * any photo load still pending for this view ignore its result.
         */
        private void bindCrewImage(CrewType crewType) {
            setCrewImageSize(R.dimen.medium_extra_large_margin, R.dimen.medium_extra_large_margin);
            crewImage.setTag(R.id.crew_img, null);
            crewImage.setImageDrawable(Crew.getGroupIcon(crewType));
        }

        /**
         * When the order has no Crew object, this leaves the image and the description as they
         * were from the row's previous bind.
         */
        private void bindCrewDesc(OrderInfo orderInfo) {
            Crew crewInfo = orderInfo.getCrewInfo();
            if (null != crewInfo) {
                // While AvailableCrewCache reports a pending order, a larger crew photo is loaded;
                // otherwise only the group icon of the order's crew type is shown.
                if (AvailableCrewCache.getInstance().isOrderPending()) {
                    bindCrewPhoto(orderInfo, crewInfo);
                } else {

                    // The order priority is used as the crew type id for the SelectionManager
                    // lookup.
                    int crewTypeId = orderInfo.getOrderPriority();
                    CrewType ct = SelectionManager.getInstance().findById(crewTypeId);
                    bindCrewImage(ct);
                }
                crewDesc.setText(crewInfo.getCarNumber());
                crewDesc.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color));
                crewDesc.setVisibility(View.VISIBLE);

            }
        }

        /**
         * Uses a wide image slot (extra_extra_extra_large_margin by large_margin). A crew that
         * already has eta text goes through the path that sets no image when the loaded text is
         * null; a crew without it goes through the path that falls back to the group icon.
         */
        private void bindCrewPhoto(OrderInfo orderInfo, Crew crewInfo) {

            int crewTypeId = orderInfo.getOrderPriority();
            CrewType ct = SelectionManager.getInstance().findById(crewTypeId);

            setCrewImageSize(R.dimen.extra_extra_extra_large_margin, R.dimen.large_margin);

            if (!TextUtils.isEmpty(crewInfo.getEtaText())) {
                loadCrewImageOrPlaceholder(crewInfo, ct, crewImage);
            } else {
                loadCrewImage(crewInfo, ct, crewImage);
            }
        }

        /**
         * Converts the width and height dimension resources to pixels and writes them into the
         * image's existing layout params. requestLayout makes the new size take effect on a
         * recycled view.
         */
        private void setCrewImageSize(int wResId, int hResId) {
            Resources resources = TaxophoneApplication.getInstance().getResources();
            ViewGroup.LayoutParams layoutParams = crewImage.getLayoutParams();
            layoutParams.width = resources.getDimensionPixelSize(wResId);
            layoutParams.height = resources.getDimensionPixelSize(hResId);
            crewImage.setLayoutParams(layoutParams);
            crewImage.requestLayout();
        }

        /**
         * Used for orders without a crew: it shows the crew type icon and, when the type has a
         * minimum cost above zero, that cost formatted by SessionManager in the accent color.
         */
        private void bindCrewState(OrderInfo orderInfo) {

            int crewTypeId = orderInfo.getOrderPriority();
            CrewType ct = SelectionManager.getInstance().findById(crewTypeId);

            bindCrewImage(ct);

            // ct can be null if no crew type matches the id. In that case, or when the cost is
            // zero, the line is hidden.
            if (ct != null && ct.getMinCost() > 0) {
                crewDesc.setText(SessionManager.getInstance().formatMinimalCost(ct.getMinCost(),
                        context));
                crewDesc.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.accent));
                crewDesc.setVisibility(View.VISIBLE);
            } else {
                crewDesc.setText(null);
                // INVISIBLE, not GONE, keeps the line's space, so rows with and without a price
                // keep the same height.
                crewDesc.setVisibility(View.INVISIBLE);
            }
        }

        private void bindOrderStatus(OrderInfo orderInfo) {

            String orderStateKey = orderInfo.getStateKey();
            // Three cases: a new preorder shows the elapsed-time title with the order date, an
            // assigned crew shows the same title with the time to arrive, and every other state
            // shows the state text with no comment line.
            if ("new".equals(orderStateKey) && orderInfo.isPreorderInfo()) {
                orderState.setText(context.getString(R.string.available_crews_status_elapsed_time));
                // A full Order gets its date formatted by DateUtils; any other OrderInfo shows its
                // preformatted date text.
                if (orderInfo instanceof Order) {
                    orderStateComment.setText(DateUtils.formatOrderDateTime((Order) orderInfo));
                } else {
                    orderStateComment.setText(orderInfo.getDateText());
                }
                orderStateComment.setVisibility(View.VISIBLE);
            } else if ("crew_assigned".equals(orderStateKey)) {
                orderState.setText(context.getString(R.string.available_crews_status_elapsed_time));
                orderStateComment.setText(orderInfo.getTimeToArrive());
                orderStateComment.setVisibility(View.VISIBLE);
            } else {
                orderState.setText(orderInfo.getStateText());
                orderStateComment.setVisibility(View.GONE);
            }
        }

        private void bindAddresses(OrderInfo orderInfo) {
            AddressBase addressFrom = orderInfo.getAddressFrom();
            // A null address or an empty label shows the empty-address string. The building
            // subtitle appears only while the order is still UNCREATED.
            if (null != addressFrom && !TextUtils.isEmpty(addressFrom.getLabel())) {
                addressFromTitle.setText(addressFrom.getLabel());
                if (OrderInfo.OrderState.UNCREATED.equals(orderInfo.getOrderState())) {
                    addressFromSubtitle.setText(addressFrom.getBuilding());
                    addressFromSubtitle.setVisibility(View.VISIBLE);
                } else {
                    addressFromSubtitle.setVisibility(View.GONE);
                }
            } else {
                addressFromTitle.setText(context.getString(R.string.orders_activity_empty_address));
                addressFromSubtitle.setVisibility(View.GONE);
            }

            // The drop-off address follows the same rules as the pickup address.
            AddressBase addressTo = orderInfo.getAddressTo();
            if (null != addressTo && !TextUtils.isEmpty(addressTo.getLabel())) {
                addressToTitle.setText(addressTo.getLabel());
                if (OrderInfo.OrderState.UNCREATED.equals(orderInfo.getOrderState())) {
                    addressToSubtitle.setText(addressTo.getBuilding());
                    addressToSubtitle.setVisibility(View.VISIBLE);
                } else {
                    addressToSubtitle.setVisibility(View.GONE);
                }
            } else {
                addressToTitle.setText(context.getString(R.string.orders_activity_empty_address));
                addressToSubtitle.setVisibility(View.GONE);
            }
        }

        private void bindAddressColors(OrderInfo orderInfo) {
            // When OrderManager.addFilter returns true for this order, all four address lines use
            // the accent color; otherwise they use the primary text color.
            int colorResId = OrderManager.getInstance().addFilter(orderInfo) ? R.color.accent
                    : R.color.primary_text_color;
            addressFromTitle.setTextColor(androidx.core.content.ContextCompat.getColor(context, colorResId));
            addressFromSubtitle.setTextColor(androidx.core.content.ContextCompat.getColor(context, colorResId));
            addressToTitle.setTextColor(androidx.core.content.ContextCompat.getColor(context, colorResId));
            addressToSubtitle.setTextColor(androidx.core.content.ContextCompat.getColor(context, colorResId));
        }

        /**
         * Orders with crew info show the crew and car number; the others show the crew type and
         * its minimum price. The click listener is bound last with the adapter position.
         */
        void bind(OrderInfo orderInfo, int position) {
            if (orderInfo.hasCrewInfo()) {
                bindCrewDesc(orderInfo);
            } else {
                bindCrewState(orderInfo);
            }

            bindOrderStatus(orderInfo);
            bindAddresses(orderInfo);
            bindAddressColors(orderInfo);

            bindClickListener(root, position);
        }
    }
}
