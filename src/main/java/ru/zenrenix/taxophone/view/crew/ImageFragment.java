/*
 * Shows one screen of two stacked images, a content image and a background image, whose addresses
 * come from the CacheManager singleton according to the type stored in the fragment arguments. The
 * two static factories write the type, and for guides a page index, into the arguments; onCreate
 * reads them back and resolves both urls. Once the view exists, loadImages starts one Glide
 * request per non-empty url. The request uses the converted asset uri when CacheManager reports an
 * asset for the url's options key, and otherwise fetches the url with that uri as a thumbnail.
 * Request listeners hide the progress bar when a load finishes or fails.
 */
package ru.zenrenix.taxophone.view.crew;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class ImageFragment extends ScreenFragment {

    /**
     * Argument keys; the page is only written by newGuidesInstance, so a discounts fragment reads
     * the default page 0.
     */
    private static final String IMAGE_FRAGMENT_ARGS_PAGE = "IMAGE_FRAGMENT_ARGS_PAGE";
    private static final String IMAGE_FRAGMENT_ARGS_TYPE = "IMAGE_FRAGMENT_ARGS_TYPE";
    
    /**
     * Values stored under the type key; onCreate treats any value other than the discounts one
     * like guides.
     */
    private static final String IMAGE_TYPE_GUIDES = "IMAGE_TYPE_GUIDES";
    private static final String IMAGE_TYPE_DISCOUNTS = "IMAGE_TYPE_DISCOUNTS";

    /**
     * Resolved in onCreate and read once the view is created; a url left null or empty means that
     * image is not loaded at all.
     */
    private int page;
    private String imageType;
    private String contentUrl;
    private String backgroundUrl;

    /**
     * Bound in onViewCreated; loadImage and the request listeners use them, so they must be set
     * before loading starts.
     */
    private ImageView contentView;
    private ImageView backgroundView;
    private ProgressBar progressBar;

    /**
     * Builds a guides fragment; onCreate passes the page to CacheManager.getOption to pick the
     * content url. Example: newGuidesInstance(2) stores page 2 and type IMAGE_TYPE_GUIDES.
     */
    public static ImageFragment newGuidesInstance(int page) {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putInt(IMAGE_FRAGMENT_ARGS_PAGE, page);
        args.putString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_GUIDES);
        imageFragment.setArguments(args);

        return imageFragment;
    }

    /**
     * Builds a discounts fragment that stores only the type; its urls come from getLastUrl and
     * getCacheFileName instead of a page lookup.
     */
    public static ImageFragment newDiscountsInstance() {
        ImageFragment imageFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_DISCOUNTS);
        imageFragment.setArguments(args);

        return imageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, page stays 0 and imageType keeps its field default.
        if (getArguments() != null) {
            page = getArguments().getInt(IMAGE_FRAGMENT_ARGS_PAGE, 0);
            // A missing type key falls back to guides.
            imageType = getArguments().getString(IMAGE_FRAGMENT_ARGS_TYPE, IMAGE_TYPE_GUIDES);
        }

        switch (imageType) {
            // Unknown types are shown as guides
            case IMAGE_TYPE_GUIDES:
            default:
                contentUrl = CacheManager.getInstance().getOption(page);
                backgroundUrl = CacheManager.getInstance().getCacheUrl();
                break;
            // Matches only the exact discounts string; anything else took the default branch
            // above.
            case IMAGE_TYPE_DISCOUNTS:
                contentUrl = CacheManager.getInstance().getLastUrl();
                backgroundUrl = CacheManager.getInstance().getCacheFileName();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backgroundView = (ImageView) view.findViewById(R.id.image_background);
        contentView = (ImageView) view.findViewById(R.id.image_content);
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);

        // Loading starts only after all three views are found, because loadImage binds into them
        // and the listeners change progressBar.
        loadImages();
    }

    /**
     * Builds the thumbnail uri: the url is normalized by CacheManager, turned into an options key,
     * then into an asset url. Unlike the cached branch in loadImage, the key here is built from
     * the normalized text rather than the raw url.
     */
    private Uri buildImageUri(String rawUrl) {
        String normalizedUrl = CacheManager.getInstance().normalizeText(rawUrl);

        CacheManager cacheManager = CacheManager.getInstance();
        return Uri.parse(cacheManager.toAssetUrl(cacheManager.buildOptionsKey(normalizedUrl)));
    }

    /**
     * Content and background load independently of each other.
     */
    private void loadImages() {
        if (!TextUtils.isEmpty(contentUrl)) {
            loadImage(contentUrl, contentView, true);
        }

        if (!TextUtils.isEmpty(backgroundUrl)) {
            loadImage(backgroundUrl, backgroundView, false);
        }
    }

    /**
     * Both branches use a black placeholder and skip the memory cache; they differ in source, disk
     * caching and listener. Example: with an asset present, the asset uri loads without disk
     * caching and only a content request hides the progress bar; without one, the url is fetched
     * with its data cached on disk while the asset uri loads as a thumbnail, and either request
     * finishing hides the bar.
     */
    private void loadImage(String url, ImageView imageView, boolean isContent) {
        CacheManager cacheManager = CacheManager.getInstance();
        RequestBuilder<Drawable> request;
        ColorDrawable placeholderDrawable;

        // A cached image is loaded from its converted uri; otherwise the url is loaded with that uri as a thumbnail
        if (cacheManager.assetExists(cacheManager.buildOptionsKey(url))) {
            request = Glide.with(this)
                    .load(Uri.parse(cacheManager.toAssetUrl(cacheManager.buildOptionsKey(url))))
                    .listener(createLoadListener(isContent))
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            placeholderDrawable = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            RequestBuilder<Drawable> cacheThumbnail = Glide.with(this)
                    .load(buildImageUri(url))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(createHideProgressListener());
            request = Glide.with(this)
                    .load(url)
                    .thumbnail(cacheThumbnail)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(createHideProgressListener());
            placeholderDrawable = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black));
        }

        // into starts the load; the placeholder is shown until the image or thumbnail arrives.
        request.placeholder(placeholderDrawable)
                .skipMemoryCache(true)
                .into(imageView);
    }

    /**
     * Listener for the cached branch: only the content request hides the progress bar, on success
     * or failure, so the background load never touches it. Returning false lets Glide carry on
     * with its default handling of the target.
     */
    private RequestListener<Drawable> createLoadListener(final boolean isContent) {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (isContent) {
                    ImageFragment.this.progressBar.setVisibility(8);
                }
                return false;
            }
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                             DataSource dataSource, boolean isFirstResource) {
                if (isContent) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        };
    }

    /**
     * Listener for the uncached branch, attached to both the thumbnail and the main request, so
     * whichever completes first, successfully or not, hides the progress bar for either image
     * view.
     */
    private RequestListener<Drawable> createHideProgressListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                             DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }
}
