/*
 * Shows a list of available taxi crews as rows that display the car, distance, arrival time,
 * rating, favourite mark, driver names and two photos. The adapter's view holder and external
 * callers that bind a bare item view both delegate to CrewItemBinder, which holds the shared
 * binding logic. Photos are requested from AvailableCrewCache as Rx streams on the io scheduler
 * and delivered on the main thread. They are decoded from Base64 and drawn with Glide using custom
 * cache keys. Each photo view is tagged with the Crew it was bound to, so a result that arrives
 * after the view has been rebound is dropped. The adapter hands its own CompositeDisposable to the
 * binder, so clearDisposables cancels every pending load.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.util.Distances;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;
import ru.zenrenix.taxophone.view.view.cancel.OnItemClickListener;

/**
 * Holds the crew list and one binder, and always reports at least one row so the empty state can
 * show a placeholder.
 */
public class AvailableCrewAdapter extends SelectableAdapter {

    /**
     * Static so it can bind views outside this adapter as well. It needs only a Context for
     * resources and a container for its photo subscriptions.
     */
    public static class CrewItemBinder implements OnItemClickListener<Crew> {

        private Context context;
        /**
         * Collects every photo-load subscription this binder starts, so they can be cancelled
         * together.
         */
        private CompositeDisposable disposables;

        /**
         * The adapter passes its own container here, so clearing either one cancels the same
         * subscriptions.
         */
        public CrewItemBinder(CompositeDisposable disposables, Context context) {
            this.disposables = disposables;
            this.context = context;
        }

        /**
         * Creates a private container, so dispose() then affects only this binder's loads.
         */
        public CrewItemBinder(Context context) {
            this(new CompositeDisposable(), context);
        }

        // Binds the crew into an item view of the swipe stack
        @Override
        public void onItemClick(View itemView, Crew crew) {
            // A null crew returns early and leaves the item view exactly as it was.
            if (crew == null) {
                return;
            }
            ImageView photo = itemView.findViewById(R.id.available_crew_photo);
            ProgressBar photoLoadWait = itemView.findViewById(R.id.crew_image_load_wait_bar);
            // The crew photo has three cases. With no pending order it shows the current icon at
            // once. With a pending order and ETA text present, it loads without a progress bar.
            // With a pending order and empty ETA text, the bar stays up until the async result
            // arrives.
            if (!AvailableCrewCache.getInstance().isOrderPending()) {
                photoLoadWait.setVisibility(View.GONE);
                resetPhoto(photo);
            } else if (!TextUtils.isEmpty(crew.getEtaText())) {
                photoLoadWait.setVisibility(View.GONE);
                loadDriverPhoto(crew, photo);
            } else {
                loadDriverPhotoWithBar(crew, photo, photoLoadWait);
            }

            ((TextView) itemView.findViewById(R.id.available_crew_color)).setText(crew.getCarColorText());
            ((TextView) itemView.findViewById(R.id.available_crew_title)).setText(crew.getCarMarkAndModel());
            ((TextView) itemView.findViewById(R.id.available_crew_number)).setText(crew.getCarNumber());

            TextView distanceView = itemView.findViewById(R.id.available_crew_distance);
            TextView waitingTime = itemView.findViewById(R.id.waiting_time);
            // An empty kilometre string hides both the distance and the waiting time. The old text
            // is not cleared, only hidden.
            String distanceValueText = Distances.toKilometersString(crew.getDistance());
            boolean hasDistance = !TextUtils.isEmpty(distanceValueText);
            if (hasDistance) {
                distanceView.setText(Distances.distanceWithUnit(Distances.formatDistanceString(distanceValueText)));
                waitingTime.setText(formatArrivalTime(crew));
            }
            distanceView.setVisibility(hasDistance ? View.VISIBLE : View.GONE);
            waitingTime.setVisibility(hasDistance ? View.VISIBLE : View.GONE);

            bindRatingStar(crew, itemView.findViewById(R.id.available_crew_rating_star));
            bindSubtitle(crew, itemView.findViewById(R.id.available_crew_rating));
            bindFavorite(crew, itemView.findViewById(R.id.available_crew_favorite_heart));
            bindNames(crew, itemView.findViewById(R.id.driver_name_0), itemView.findViewById(R.id.driver_name_1),
                    itemView.findViewById(R.id.driver_name_2));

            ImageView driverPhoto = itemView.findViewById(R.id.driver_photo);
            ProgressBar driverPhotoLoadWait = itemView.findViewById(R.id.driver_photo_load_wait_bar);
            // The second photo is fetched only in debug mode. Otherwise the default icon is shown
            // when the name splits, and the image is left empty when splitDriverName returns null.
            if (AvailableCrewCache.getInstance().isDebugMode()) {
                loadCrewPhoto(driverPhoto, crew, driverPhotoLoadWait);
            } else {
                driverPhotoLoadWait.setVisibility(View.GONE);
                driverPhoto.setImageDrawable(crew.splitDriverName() != null ? Crew.getDefaultIcon() : null);
            }
        }

        /**
         * CompositeDisposable.clear disposes every queued load but keeps the container usable, so
         * later binds can add new subscriptions.
         */
        public void dispose() {
            disposables.clear();
        }

        /**
         * Cloning copies all current constraints, so only the colour and title end edges change.
         * Both are pinned to the parent's end with zero margin. A non-ConstraintLayout root is
         * left untouched.
         */
        public void applyLayoutConstraints(ViewGroup root) {
            if (root instanceof ConstraintLayout) {
                ConstraintLayout layout = (ConstraintLayout) root;
                ConstraintSet set = new ConstraintSet();
                set.clone(layout);
                set.connect(R.id.available_crew_color, ConstraintSet.END, layout.getId(), ConstraintSet.END, 0);
                set.connect(R.id.available_crew_title, ConstraintSet.END, layout.getId(), ConstraintSet.END, 0);
                set.applyTo(layout);
            }
        }

        /**
         * Compares by identity, so a different Crew instance with equal content still counts as
         * stale. A null tag means the view was never tagged, and its result is always applied.
         */
        private boolean isStale(ImageView view, Crew crew) {
            Object tag = view.getTag(R.id.available_crew_photo);
            return tag != null && tag != crew;
        }

        /**
         * Null-safe. Uses CENTER so the icon keeps its own size instead of being scaled.
         */
        public void resetPhoto(ImageView photo) {
            if (photo != null) {
                photo.setScaleType(ImageView.ScaleType.CENTER);
                photo.setImageDrawable(Crew.getCurrentIcon());
            }
        }

        /**
         * Overrides setResource so Glide's bitmap is wrapped in a circular RoundedBitmapDrawable
         * before it is shown.
         */
        private BitmapImageViewTarget createBitmapTarget(ImageView photo) {
            return new BitmapImageViewTarget(photo) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circledBitmap = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circledBitmap.setCircular(true);
                    photo.setImageDrawable(circledBitmap);
                }
            };
        }

        /**
         * The photo data comes from the original crew's ETA text, but the "No photo" marker is
         * read from the async result. Either an empty source or that marker falls back to the
         * current icon.
         */
        private void showDriverPhoto(final Crew crew, final ImageView driverImage, Crew resultCrew) throws Exception {
            if (isStale(driverImage, crew)) {
                return;
            }
            if (TextUtils.isEmpty(crew.getEtaText()) || resultCrew.getEtaText().equals("No photo")) {
                driverImage.setScaleType(ImageView.ScaleType.CENTER);
                driverImage.setImageDrawable(Crew.getCurrentIcon());
            } else {
                driverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                loadPhotoFromBase64(crew.getEtaText(), driverImage, crew);
            }
        }

        /**
         * Same stream as loadDriverPhoto, but the result goes through applyDriverPhoto, which also
         * hides the progress bar. Errors from the stream are only logged.
         */
        public void loadDriverPhotoWithBar(final Crew crew, final ImageView driverImage, final ProgressBar progressBarView) {
            Disposable subscription = AvailableCrewCache.getInstance()
                    .loadCrewPhotoAsync(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Crew resultCrew) -> applyDriverPhoto(progressBarView, crew, driverImage, resultCrew),
                            AppLogger.getInstance()::logException);

            // Registering the subscription lets clearDisposables or dispose cancel it if the row
            // goes away first.
            disposables.add(subscription);
        }

        /**
         * Package-private and without a progress bar. The caller has already hidden the bar
         * because ETA text is present.
         */
        void loadDriverPhoto(final Crew crew, final ImageView driverImage) {
            Disposable subscription = AvailableCrewCache.getInstance()
                    .loadCrewPhotoAsync(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Crew resultCrew) -> showDriverPhoto(crew, driverImage, resultCrew),
                            AppLogger.getInstance()::logException);

            disposables.add(subscription);
        }

        /**
         * Reads the photo from the address text. The fallback is the default icon rather than the
         * current icon, and the bar is hidden only on that fallback path. On the other path
         * loadPhoto hides it.
         */
        private void showPhoto(ImageView driverImage, Crew crew, ProgressBar progressBarView, Crew resultCrew) throws
                Exception {
            if (isStale(driverImage, crew)) {
                return;
            }
            if (TextUtils.isEmpty(resultCrew.getAddressText()) || resultCrew.getAddressText().equals("No photo")) {
                progressBarView.setVisibility(View.GONE);
                driverImage.setScaleType(ImageView.ScaleType.CENTER);
                driverImage.setImageDrawable(Crew.getDefaultIcon());
            } else {
                driverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                loadPhoto(driverImage, crew.getAddressText(), progressBarView, crew);
            }
        }

        /**
         * A null photo or the "No photo" marker shows the default icon with CENTER scaling. Any
         * other string is decoded as Base64 and drawn circular through createBitmapTarget.
         */
        public void loadPhoto(ImageView driverImage, String photo, ProgressBar progressBarView, final Crew crew) {
            Drawable defaultDrawable = Crew.getDefaultIcon();

            // The bar is hidden before Glide starts, so it is not shown while the image decodes.
            progressBarView.setVisibility(View.GONE);

            if ((photo != null) && (!photo.equals("No photo"))) {
                driverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                byte[] bytes = Base64.decode(photo, Base64.DEFAULT);

                // Uses the application context, so the request follows the application's lifecycle
                // rather than an activity's. The default placeholder is passed only when the view
                // currently has no drawable.
                Glide.with(TaxophoneApplication.getAppContext()).asBitmap().load(bytes)
                        .signature(new CrewPhotoKey(crew))
                        .centerCrop()
                        .placeholder(driverImage.getDrawable() == null ? defaultDrawable : null)
                        .into(createBitmapTarget(driverImage));
            } else {
                driverImage.setScaleType(ImageView.ScaleType.CENTER);
                driverImage.setImageDrawable(defaultDrawable);
            }
        }

        /**
         * Uses AvailableCrewCache.loadDriverPhoto instead of loadCrewPhotoAsync. It fills the
         * second photo through showPhoto.
         */
        public void loadCrewPhoto(final ImageView driverImage, final Crew crew, final ProgressBar progressBarView) {
            Disposable subscription = AvailableCrewCache.getInstance()
                    .loadDriverPhoto(crew)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Crew resultCrew) -> showPhoto(driverImage, crew, progressBarView, resultCrew),
                            AppLogger.getInstance()::logException);

            disposables.add(subscription);
        }

        /**
         * INVISIBLE keeps the rating's space in the layout when hidden. The colour is set even
         * when the rating is hidden. For example, a rating of 4.0 gets the accent colour and 3.9
         * gets the secondary text colour.
         */
        public void bindSubtitle(Crew crew, TextView ratingTextView) {
            if ((crew == null) || (ratingTextView == null)) {
                return;
            }
            boolean ratingEnabled = crew.isRatingVisible();

            if (ratingEnabled) {
                ratingTextView.setText(crew.getRatingText());
            } else {
                ratingTextView.setText(null);
            }
            ratingTextView.setVisibility(ratingEnabled ? View.VISIBLE : View.INVISIBLE);

            ratingTextView.setTextColor(ContextCompat.getColor(context, crew
                    .getRating() >= 4.0 ? R.color.accent : R.color.secondary_text_color));
        }

        /**
         * Visibility follows the global auto-accept flag, not the crew. The full star (rating 4.0
         * or more) comes from DrawableUtils, and the empty star comes from ContextCompat with this
         * binder's context.
         */
        public void bindRatingStar(Crew crew, ImageView ratingStar) {
            if ((crew == null) || (ratingStar == null)) {
                return;
            }
            boolean autoAccept = AvailableCrewCache.getInstance().isAutoAccept();

            if (autoAccept) {
                ratingStar.setVisibility(View.VISIBLE);

                ratingStar
                        .setImageDrawable(crew.getRating() >= 4.0 ? DrawableUtils
                                .getDrawable(R.drawable.icon_rating_full) : ContextCompat
                                .getDrawable(context, R.drawable.icon_rating_empty));
            } else {
                ratingStar.setVisibility(View.GONE);
            }
        }

        /**
         * The tinted heart is set every time, but it is visible only when city mode is on and the
         * crew is a favourite.
         */
        public void bindFavorite(Crew crew, ImageView favoriteView) {
            if ((crew == null) || (favoriteView == null)) {
                return;
            }
            favoriteView.setImageDrawable(DrawableUtils
                    .getTintedDrawable(R.drawable.icon_favorite, R.color.enabled_heart_color));

            boolean visible = (AvailableCrewCache.getInstance().isCityMode()) && (crew.isFavourite());

            favoriteView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * A null crew clears all three fields. A null split returns without touching them, so
         * stale names stay unless the caller clears them, as bind does. Exactly one to three parts
         * fill that many fields and hide the rest. Zero or more than three parts clear everything.
         */
        public void bindNames(Crew crew, TextView names0, TextView names1, TextView names2) {
            if (crew == null) {
                clearTexts(names0, names1, names2);
                return;
            }
            String[] names = crew.splitDriverName();

            if (names == null) {
                return;
            }

            switch (names.length) {
                case 1:
                    names0.setText(names[0]);
                    names1.setText(null);
                    names2.setText(null);
                    names0.setVisibility(View.VISIBLE);
                    names1.setVisibility(View.GONE);
                    names2.setVisibility(View.GONE);
                    break;
                case 2:
                    names0.setText(names[0]);
                    names1.setText(names[1]);
                    names2.setText(null);
                    names0.setVisibility(View.VISIBLE);
                    names1.setVisibility(View.VISIBLE);
                    names2.setVisibility(View.GONE);
                    break;
                case 3:
                    names0.setText(names[0]);
                    names1.setText(names[1]);
                    names2.setText(names[2]);
                    names0.setVisibility(View.VISIBLE);
                    names1.setVisibility(View.VISIBLE);
                    names2.setVisibility(View.VISIBLE);
                    break;
                default:
                    clearTexts(names0, names1, names2);
                    break;
            }
        }

        /**
         * No null checks, so all three views must exist in the layout.
         */
        public void clearTexts(TextView names0, TextView names1, TextView names2) {
            names0.setText(null);
            names1.setText(null);
            names2.setText(null);
            names0.setVisibility(View.GONE);
            names1.setVisibility(View.GONE);
            names2.setVisibility(View.GONE);
        }

        /**
         * Draws straight into the ImageView with center-crop and 15-pixel rounded corners, with no
         * placeholder. The PhotoUrlKey signature ties the cached result to the car number.
         */
        public void loadPhotoFromBase64(String photo, ImageView driverImage, Crew crew) {
            byte[] bytes = Base64.decode(photo, Base64.DEFAULT);

            Glide.with(TaxophoneApplication.getAppContext())
                    .asBitmap()
                    .load(bytes)
                    .signature(new AvailableCrewAdapter.PhotoUrlKey(crew))
                    .apply(new RequestOptions()
                            .transform(new Transformation[]{
                                    new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                    new com.bumptech.glide.load.resource.bitmap.RoundedCorners(15)
                            }))
                    .into(driverImage);
        }

        /**
         * Checks staleness first, so a late result neither hides the progress bar nor replaces the
         * image of a rebound row. Otherwise it follows the same rules as showDriverPhoto.
         */
        private void applyDriverPhoto(ProgressBar progressBar, Crew oldCrew, ImageView driverImage, Crew resultCrew) throws
                Exception {
            if (isStale(driverImage, oldCrew)) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (TextUtils.isEmpty(oldCrew.getEtaText()) || resultCrew.getEtaText().equals("No photo")) {
                driverImage.setScaleType(ImageView.ScaleType.CENTER);
                driverImage.setImageDrawable(Crew.getCurrentIcon());
            } else {
                driverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                loadPhotoFromBase64(oldCrew.getEtaText(), driverImage, oldCrew);
            }
        }

        /**
         * Hours of zero drop the hours part. For example, 0 h 7 min formats time_minutes_abbr with
         * 7. 1 h 5 min formats time_hours_minutes_abbr with 1 and 5. Either result gets a leading
         * tilde.
         */
        String formatArrivalTime(Crew crew) {
            int hours = crew.getSourceTimeHours();
            int minutes = crew.getSourceTimeMinutes();
            String text;
            if (hours == 0) {
                text = context.getString(R.string.time_minutes_abbr, minutes);
            } else {
                text = context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
            }

            text = "~" + text;

            return text;
        }

    }

    /**
     * Inner, not static, so it can reach the adapter's binder, context and bindClickListener.
     * Looks up every child view once in the constructor.
     */
    class CrewViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup root;

        private ImageView photo;
        private TextView titleView;

        private TextView numberView;
        private TextView colorView;
        private TextView distanceView;
        private ImageView ratingStar;
        private TextView ratingView;
        private ImageView favoriteView;
        private TextView driverName0;
        private TextView driverName1;
        private TextView driverName2;
        private TextView waitingTime;
        private ImageView driverPhoto;
        private ProgressBar photoLoadWait;
        private ProgressBar driverPhotoLoadWait;
        private Group crewsGroup;

        CrewViewHolder(View itemView) {
            super(itemView);

            crewsGroup = (Group) itemView.findViewById(R.id.available_crews_group);
            root = (ViewGroup) itemView.findViewById(R.id.item_root_view);
            photo = (ImageView) itemView.findViewById(R.id.available_crew_photo);

            photoLoadWait = (ProgressBar) itemView.findViewById(R.id.crew_image_load_wait_bar);
            colorView = (TextView) itemView.findViewById(R.id.available_crew_color);
            titleView = (TextView) itemView.findViewById(R.id.available_crew_title);
            numberView = (TextView) itemView.findViewById(R.id.available_crew_number);
            distanceView = (TextView) itemView.findViewById(R.id.available_crew_distance);
            ratingStar = (ImageView) itemView.findViewById(R.id.available_crew_rating_star);
            ratingView = (TextView) itemView.findViewById(R.id.available_crew_rating);
            favoriteView = (ImageView) itemView.findViewById(R.id.available_crew_favorite_heart);
            driverPhoto = (ImageView) itemView.findViewById(R.id.driver_photo);
            driverPhotoLoadWait = (ProgressBar) itemView.findViewById(R.id.driver_photo_load_wait_bar);
            driverName0 = (TextView) itemView.findViewById(R.id.driver_name_0);
            driverName1 = (TextView) itemView.findViewById(R.id.driver_name_1);
            driverName2 = (TextView) itemView.findViewById(R.id.driver_name_2);
            waitingTime = (TextView) itemView.findViewById(R.id.waiting_time);
        }

        /**
         * Both images are cleared and both progress bars shown first, so a recycled row never
         * flashes the previous crew's photo.
         */
        void bind(Crew item, int position) {
            photo.setImageDrawable(null);
            driverPhoto.setImageDrawable(null);
            // Tagging both photo views with the new item, even when it is null, makes isStale drop
            // results that were requested for whichever crew this holder showed before.
            photo.setTag(R.id.available_crew_photo, item);
            driverPhoto.setTag(R.id.available_crew_photo, item);
            photoLoadWait.setVisibility(View.VISIBLE);
            driverPhotoLoadWait.setVisibility(View.VISIBLE);
            // A non-null item takes the same photo branches as onItemClick, but on the holder's
            // cached views.
            if (item != null) {
                boolean isOrderPending = AvailableCrewCache.getInstance().isOrderPending();
                if (isOrderPending) {
                    if (!TextUtils.isEmpty(item.getEtaText())) {
                        photoLoadWait.setVisibility(View.GONE);
                        binder.loadDriverPhoto(item, photo);
                    } else {
                        binder.loadDriverPhotoWithBar(item, photo, photoLoadWait);
                    }
                } else {
                    binder.resetPhoto(photo);
                }

                crewsGroup.setVisibility(View.VISIBLE);
                colorView.setText(item.getCarColorText());
                titleView.setText(item.getCarMarkAndModel());
                numberView.setText(item.getCarNumber());

                String distanceValueText = Distances.toKilometersString(item.getDistance());

                if (!TextUtils.isEmpty(distanceValueText)) {
                    final String formattedDistanceValueText = Distances.formatDistanceString(distanceValueText);
                    String displayedDistanceText = Distances.distanceWithUnit(formattedDistanceValueText);

                    distanceView.setText(displayedDistanceText);
                    waitingTime.setText(binder.formatArrivalTime(item));
                    distanceView.setVisibility(View.VISIBLE);
                    waitingTime.setVisibility(View.VISIBLE);
                } else {
                    distanceView.setVisibility(View.GONE);
                    waitingTime.setVisibility(View.GONE);
                }

                binder.bindRatingStar(item, ratingStar);
                binder.bindSubtitle(item, ratingView);
                binder.bindFavorite(item, favoriteView);

                // Split once here so the null case can also hide the second photo and re-pin the
                // text, which bindNames alone does not do.
                String[] names = item.splitDriverName();
                binder.bindNames(item, driverName0, driverName1, driverName2);

                boolean isProfileDebug = AvailableCrewCache.getInstance().isDebugMode();
                if (isProfileDebug) {
                    binder.loadCrewPhoto(driverPhoto, item, driverPhotoLoadWait);
                } else {
                    // Both bars are hidden because the second photo is not loaded outside debug
                    // mode. This also hides the crew-photo bar while a pending-order load may
                    // still be running.
                    photoLoadWait.setVisibility(View.GONE);
                    driverPhotoLoadWait.setVisibility(View.GONE);
                    if (names != null) {
                        driverPhoto.setImageDrawable(Crew.getDefaultIcon());
                        driverPhoto.setVisibility(View.VISIBLE);
                    } else {
                        driverPhoto.setImageDrawable(null);
                        driverPhoto.setVisibility(View.GONE);
                        binder.clearTexts(driverName0, driverName1, driverName2);
                        // With no driver photo or names shown, the colour and title are
                        // constrained to the row's end.
                        binder.applyLayoutConstraints(root);
                    }
                }

                // Passes the row root and its adapter position to bindClickListener, which is
                // inherited from SelectableAdapter.
                bindClickListener(root, position);
            } else {
                // The null item is the placeholder row for an empty list. It hides the crew views
                // and both bars and clears the names.
                crewsGroup.setVisibility(View.GONE);

                ratingStar.setVisibility(View.GONE);
                ratingView.setVisibility(View.GONE);
                favoriteView.setVisibility(View.GONE);
                distanceView.setVisibility(View.GONE);
                waitingTime.setVisibility(View.GONE);
                photoLoadWait.setVisibility(View.GONE);
                driverPhotoLoadWait.setVisibility(View.GONE);

                binder.clearTexts(driverName0, driverName1, driverName2);

                // Clears Glide's in-memory cache for the whole application, not just this row's
                // images.
                Glide.get(context).clearMemory();
            }
        }

    }

    // An empty list still shows a single placeholder row
    @Override
    public int getItemCount() {
        return (crews.isEmpty()) ? 1 : crews.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCrewViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CrewViewHolder) holder, position);
    }

    /**
     * Keeps the caller's list reference as given and redraws every row. An empty list yields the
     * single placeholder row.
     */
    public void setCrews(List<Crew> crews) {
        this.crews = crews;
        notifyDataSetChanged();
    }

    public void bindItem(CrewViewHolder holder, int position) {
        // With an empty list, position 0 maps to a null item, which bind treats as the
        // placeholder.
        Crew item = crews.isEmpty() ? null : crews.get(position);

        holder.bind(item, position);
    }

    public CrewViewHolder createCrewViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_selected_crew_info_view, parent, false);

        return new CrewViewHolder(view);
    }

    // Glide cache key built from the car number
    static class PhotoUrlKey implements Key {

        /**
         * The only state, so equals, hashCode and the disk key all depend on this one int.
         */
        private final int hash;

        PhotoUrlKey(Crew crew) {
            String domen = "";

            // An empty car number falls back to a random UUID, so that request's key matches no
            // other and its cached result is never reused.
            if (!TextUtils.isEmpty(crew.getCarNumber())) {
                domen = crew.getCarNumber();
            } else {
                domen = UUID.randomUUID().toString();
            }
            hash = domen.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Writes the int into the first four bytes of a 32-byte buffer. The other 28 bytes
            // stay zero, so the digest input is always 32 bytes.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            // Only the String hash is compared, so two different car numbers with the same
            // hashCode share a cache entry.
            return (o instanceof PhotoUrlKey) && (hash == ((PhotoUrlKey) o).hash);
        }

        @Override
        public int hashCode() {
            return hash;
        }

    }

    // Glide cache key built from the driver's name or phone plus the driver id
    static class CrewPhotoKey implements Key {

        private final int hash;

        /**
         * Prefers the driver name joined to the driver id, then the phone joined to the id. With
         * neither, it uses a random UUID, which makes the key unique to one request.
         */
        CrewPhotoKey(Crew crew) {
            String domen = "";

            if (!TextUtils.isEmpty(crew.getDriverName()))
                domen = crew.getDriverName() + crew.getDriverId();
            else if (!TextUtils.isEmpty(crew.getDriverPhone())) {
                domen = crew.getDriverPhone() + crew.getDriverId();
            } else {
                domen = UUID.randomUUID().toString();
            }
            hash = domen.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Same 32-byte layout as PhotoUrlKey, with the hash in the first four bytes.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            // The class check keeps a CrewPhotoKey from ever equalling a PhotoUrlKey that has the
            // same hash.
            return (o instanceof CrewPhotoKey) && (hash == ((CrewPhotoKey) o).hash);
        }

        @Override
        public int hashCode() {
            return hash;
        }

    }

    private Context context;
    /**
     * Starts empty, so rows can be bound before setCrews is first called.
     */
    private List<Crew> crews = new ArrayList<>();

    /**
     * Shared with the binder, so one clear cancels every photo load started from any row.
     */
    private CompositeDisposable disposables;

    private CrewItemBinder binder;

    /**
     * Creates one binder for all rows, sharing this adapter's context and subscription container.
     */
    public AvailableCrewAdapter(Context context) {
        this.context = context;
        disposables = new CompositeDisposable();

        binder = new CrewItemBinder(disposables, context);
    }

    /**
     * Cancels all in-flight photo loads. New binds can still add subscriptions afterwards.
     */
    public void clearDisposables() {
        disposables.clear();
    }

}
