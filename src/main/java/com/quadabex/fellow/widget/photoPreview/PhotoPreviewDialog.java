/*
 * Shows a full-screen dialog fragment that pages through media items. On open it animates a copy
 * of the tapped thumbnail from its on-screen rect to the image's display rect; on close it
 * animates it back to a target rect, or lets it sink off the bottom. Callers build it with
 * newInstance, then call show with a context and, optionally, the source ImageView and a finish
 * listener. onCreateDialog reads the arguments and initView stacks a mask, a background, the pager
 * and an animation overlay. RootView turns a downward drag into scaling and fading the pager, then
 * either runs the dismiss animation or springs back. Player pages are paused on stop, pause and
 * page selection and released on destroy and dismiss.
 */
package com.quadabex.fellow.widget.photoPreview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.github.chrisbanes.photoview.OnViewTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.quadabex.fellow.ext.IntKt;
import com.quadabex.fellow.ext.ViewKtKt;
import com.quadabex.fellow.manager.ServiceAudioPlayerManager;
import com.quadabex.fellow.model.Attachment;
import com.quadabex.fellow.util.BitmapUtils;
import com.quadabex.sm.widget.photoPreview.PreviewVideoView;
import com.quadabex.sm.widget.photoPreview.SmMedia;
import com.quadabex.taowo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PhotoPreviewDialog extends DialogFragment {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreateDialog, which
     * reads them back.
     */
    private static String KEY_MEDIAS = "KEY_MEDIAS";
    private static String KEY_INDEX = "KEY_INDEX";
    /**
     * Filled from the arguments in onCreateDialog before initView runs, so the pager, the adapter
     * and the show animation can all index into it.
     */
    private List<SmMedia> mediaList;
    private int initialIndex;
    private RootView rootLayout;
    private RelativeLayout backgroundLayout;
    private PhotoViewPager viewPager;
    private FrameLayout animationView;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Set by show(Context) before the fragment is shown and read by updateMaskViewRect, so the
     * dialog must be opened through one of the show(Context...) methods. A rect of (0,0,0,0)
     * collapses the mask to zero size.
     */
    private Rect parentVisibleRect;
    /**
     * Filled in initView; playEmptyShowAnimation uses heightPixels as the slide-in distance.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Source view for the opening transition when it is non-null at initView time;
     * prepareForDismiss also uses it as the closing target when there is no finishListener.
     */
    private ImageView fromImageView;
    /**
     * Computed by prepareForDismiss, consumed by playDismissAnimation, and cleared by
     * onDragCancelled so the next dismissal computes it again.
     */
    private PreviewFinishOptions finishOptions;
    /**
     * A white view under the background layer, placed over the source or target image's rect so
     * the thumbnail's spot in the page underneath looks empty during a transition.
     */
    private View maskView;
    /**
     * Keyed by media URL; playShowAnimation stores the source thumbnail here and instantiateItem
     * takes it out once, so the first page can show it before its own load.
     */
    private HashMap<String, Bitmap> cachedInitialBitmap = new HashMap<>();
    /**
     * Guards dismiss() against running twice; set in prepareForDismiss and cleared when the
     * dismiss animation ends or a drag is cancelled.
     */
    private boolean isDismissing = false;

    /**
     * Asked by prepareForDismiss, with the current page index, for the view the closing animation
     * should land on.
     */
    private OnPreviewFinishListener finishListener;
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Video pages hold players that must be freed when the fragment goes away.
        viewPager.releaseAllPlayers();
    }

    @Override public void onStop() {
        super.onStop();
        // Stops playback whenever the host leaves the screen; the players are kept so they can
        // resume.
        viewPager.pauseAllPlayers();
    }

    public static PhotoPreviewDialog newInstance(final Attachment attachment, final String watermark) {
        // Wraps one attachment, with its watermark, as a single-item list that opens at index 0.
        SmMedia item = SmMedia.Companion.fromAttachment(attachment);
        item.setWaterMark(watermark);
        ArrayList<SmMedia> medias = new ArrayList<>(Collections.singletonList(item));
        return newInstance(medias, 0);
    }

    public static PhotoPreviewDialog newInstance(final ArrayList<SmMedia> mediaList, final Integer initialIndex) {
        Bundle args = new Bundle();
        // Only the arguments are set here. The instance fields stay empty until onCreateDialog, so
        // initialIndex must be non-null because putInt unboxes it.
        args.putParcelableArrayList(KEY_MEDIAS, mediaList);
        args.putInt(KEY_INDEX, initialIndex);
        PhotoPreviewDialog fragment = new PhotoPreviewDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnPreviewFinishListener {
        /**
         * Returns the options for the closing transition. A null result falls back to options with
         * no view, which makes the image sink off the bottom.
         */
        PreviewFinishOptions onFinishPreview(final int index);
    }

    public interface PreviewDialogPresenter {
        /**
         * Implemented by the host activity; show(Context) uses this rect to clip the mask
         * vertically.
         */
        Rect visibleRectOnScreen();
    }

    /**
     * Describes where the closing transition ends. imageView is the target, toRect is filled by
     * prepareForDismiss from that view's position relative to the root, and alpha is the
     * transition view's final alpha.
     */
    public static class PreviewFinishOptions {
        private RectF toRect;
        private ImageView imageView;
        private float alpha;

        public PreviewFinishOptions(final ImageView imageView, final float alpha) {
            this.imageView = imageView;
            this.alpha = alpha;
        }
    }

    // Figure out the target view coords where the reverse transition ends
    private void prepareForDismiss() {
        // The flag is set first, so a back press or tap during the drag or animation returns early
        // in dismiss(). Priority is the listener's result, then fromImageView at alpha 1, then a
        // view-less fallback.
        isDismissing = true;
        if (finishListener != null) {
            finishOptions = finishListener.onFinishPreview(viewPager.getCurrentItem());
        } else if (fromImageView != null) {
            finishOptions = new PreviewFinishOptions(fromImageView, 1);
        }
        if (finishOptions == null) {
            finishOptions = new PreviewFinishOptions(null, 1);
        }
        int[] imageViewLocation = new int[2];
        // Example: target at screen (40,300) with size 100x80 and the root at screen (0,24) gives
        // toRect (40,276,140,356).
        if (finishOptions.imageView != null) {
            getRelativeLocationOnRoot(finishOptions.imageView, imageViewLocation);
            int viewWidth = finishOptions.imageView.getWidth();
            int viewHeight = finishOptions.imageView.getHeight();
            RectF toImageRect = new RectF(imageViewLocation[0],
                imageViewLocation[1],
                imageViewLocation[0] + viewWidth,
                imageViewLocation[1] + viewHeight);
            finishOptions.toRect = toImageRect;
            // The mask covers the target only when the transition ends fully opaque, that is, when
            // alpha is exactly 1.
            if (finishOptions.alpha == 1) {
                maskView.setVisibility(View.VISIBLE);
                updateMaskViewRect(toImageRect);
            }
        }
    }

    // Dismiss animation
    private void playDismissAnimation(float progress) {
        // Held in a local so this run keeps its options even if finishOptions is later replaced or
        // cleared.
        final PreviewFinishOptions finishOpt = finishOptions;
        // The pager is hidden and its players freed; the transition ImageView in the overlay
        // stands in for the page from here on.
        viewPager.setVisibility(View.INVISIBLE);
        viewPager.releaseAllPlayers();
        animationView.setVisibility(View.VISIBLE);

        // Reverse start rect
        View primaryItem = viewPager.findViewWithTag(viewPager.getCurrentItem());
        // Pages tag their inner PhotoView with their position, so findViewWithTag finds the
        // current page's image. Without one, or without options, the dialog closes with no
        // animation.
        if (primaryItem instanceof PhotoView && finishOpt != null) {
            PhotoView photoView = (PhotoView) primaryItem;
            SmMedia initialMedia = mediaList.get(viewPager.getCurrentItem());
            Bitmap thumbnail = BitmapUtils.drawableToBitmap(photoView.getDrawable(), true);
            // Size comes from the drawable's bitmap when there is one, otherwise from the media's
            // stored width and height.
            int imageWidth = thumbnail != null ? thumbnail.getWidth() : initialMedia.getWidth();
            int imageHeight = thumbnail != null ? thumbnail.getHeight() : initialMedia.getHeight();
            // getDisplayRect reflects the current zoom and pan, so the transition starts from the
            // image as the user last saw it.
            RectF displayRect = photoView.getDisplayRect();

            // Recalculate the image rect if it is missing or empty.
            if (displayRect == null || !(displayRect.width() > 0) || !(displayRect.height() > 0))
                displayRect = new PhotoDisplayRect(imageWidth, imageHeight, rootLayout.getWidth(), rootLayout.getHeight())
                    .getDisplayRect();
            RectF displayImageRect = new RectF();
            // Mapping through the pager's matrix adds the drag's translation and scale. Example: a
            // 1080-wide rect scaled 0.8 about the default center pivot maps to 108..972.
            viewPager.getMatrix().mapRect(displayImageRect, displayRect);
            // 如果没有指定目标rect 则确定一个位置让它下沉
            if (finishOpt.toRect == null) {
                // startTop is the horizontal offset that centres the image; the target rect starts
                // at the root's bottom edge so the image sinks off screen. Example: root 1080 wide
                // and image 800 wide give a left of 140.
                final float startTop = ((rootLayout.getWidth() - displayImageRect.width()) / 2);
                finishOpt.toRect = new RectF(startTop, rootLayout.getHeight(),
                    startTop + displayImageRect.width(), rootLayout.getHeight() + displayImageRect.height());
            }
            // Starts from 1 - progress, the level onDraggingDown left the background at, and heads
            // toward 0 over 400.
            ViewKtKt.playBackgroundColorAnimation(backgroundLayout, 1 - progress, 0, 400);
            playTransitionViewAnimation(thumbnail, displayImageRect, finishOpt.toRect, finishOpt.alpha,
                SpringConfig.fromBouncinessAndSpeed(1, 20),
                new OnAnimationFinishListener() {
                    @Override
                    public void onFinish() {
                        try {
                            // super.dismiss bypasses the overridden dismiss, which would start the
                            // animation again. An IllegalStateException is caught so isDismissing
                            // is still reset afterwards.
                            PhotoPreviewDialog.super.dismiss();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        isDismissing = false;
                    }
                });
        } else {
            // Closes immediately through the base class when there is no image to animate.
            super.dismiss();
        }
    }

    // Empty show animation for showing image without from view rect
    private void playEmptyShowAnimation() {
        // With no source view the adapter is attached at once, and the whole pager slides up
        // instead.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initialIndex);
        Spring spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(SpringConfig.fromBouncinessAndSpeed(2, 10));
        spring.addListener(new SimpleSpringListener() {
            @Override public void onSpringUpdate(Spring spring) {
                // Translation shrinks from a full screen height to 0. Example: heightPixels 2000
                // and spring value 0.25 give 1500.
                viewPager.setTranslationY((float) (displayMetrics.heightPixels * (1 - spring.getCurrentValue())));
            }
        });
        spring.setEndValue(1);
    }

    // Show animation
    private void playShowAnimation(ImageView srcImageView) {
        // The pager stays hidden until the transition lands, and only then is the adapter
        // attached.
        viewPager.setVisibility(View.INVISIBLE);
        Bitmap thumbnail = BitmapUtils.drawableToBitmap(srcImageView.getDrawable(), true);
        final SmMedia initialMedia = mediaList.get(initialIndex);
        // Cached so the first page can reuse the thumbnail already on screen.
        if (thumbnail != null) cachedInitialBitmap.put(initialMedia.getUrl(), thumbnail);
        int imageWidth = thumbnail != null ? thumbnail.getWidth() : initialMedia.getWidth();
        int imageHeight = thumbnail != null ? thumbnail.getHeight() : initialMedia.getHeight();
        // The end rect comes from PhotoDisplayRect for the image size inside the root's size, so
        // the root must already be laid out; initView calls this from a global layout listener.
        PhotoDisplayRect displayRectUtil = new PhotoDisplayRect(imageWidth, imageHeight, rootLayout.getWidth(), rootLayout.getHeight());
        RectF displayRect = displayRectUtil.getDisplayRect();
        int[] imageViewLocation = new int[2];
        // getRelativeLocationOnRoot converts the source view to root coordinates, and the result
        // is the start rect.
        getRelativeLocationOnRoot(srcImageView, imageViewLocation);
        final RectF fromRect = new RectF(imageViewLocation[0], imageViewLocation[1],
            imageViewLocation[0] + srcImageView.getWidth(), imageViewLocation[1] + srcImageView.getHeight());
        maskView.setVisibility(View.VISIBLE);
        updateMaskViewRect(fromRect);
        // Ends at alpha 1 with a bouncier spring than the close transition.
        playTransitionViewAnimation(thumbnail, fromRect, displayRect, 1f,
            SpringConfig.fromBouncinessAndSpeed(4, 20), new OnAnimationFinishListener() {
                @Override public void onFinish() {
                    animationView.removeAllViews();
                    animationView.setVisibility(View.INVISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    maskView.setVisibility(View.GONE);
                    // Setting the adapter here means instantiateItem runs after the thumbnail was
                    // cached, so the initial page picks it up.
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(initialIndex);
                }
            });
    }

    // Triggers when user starts to drag down the image
    private void onDraggingStart() {
        // The close target is worked out at the start of the drag, so the mask already covers the
        // target while dragging and dismiss() is blocked until release.
        prepareForDismiss();
        viewPager.pauseAllPlayers();
    }

    // Triggers while user is dragging down the image
    private void onDraggingDown(int deltaY, float progress) {
        viewPager.setTranslationY(deltaY);
        // Example: progress 0.3 gives a scale of 0.85 and a background alpha of 178 out of 255.
        float scale = 1 - progress * 0.5f;
        viewPager.setScaleX(scale);
        viewPager.setScaleY(scale);
        int colorAlpha = (int) ((1 - progress) * 255);
        backgroundLayout.setBackgroundColor(Color.argb(colorAlpha, 0, 0, 0));
    }

    // Triggers when user has dragged far enough to dismiss
    private void onDragFinished(float progress) {
        playDismissAnimation(progress);
    }

    // Triggers when the drag is released before the threshold or cancelled
    private void onDragCancelled(float progress) {
        // Clears the state set by onDraggingStart so dismiss() works again.
        isDismissing = false;
        // The current scale and offset are captured once; the spring then moves them back to scale
        // 1 and offset 0.
        final float currentScale = viewPager.getScaleX();
        final float currentTranslateY = viewPager.getTranslationY();
        finishOptions = null;
        // Fades the background back up from the level the drag left it at.
        ViewKtKt.playBackgroundColorAnimation(backgroundLayout, 1 - progress, 1, 400);
        Spring spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(SpringConfig.fromBouncinessAndSpeed(2, 10));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float springValue = (float) spring.getCurrentValue();
                // Example: a start scale of 0.9 at spring value 0.5 gives 0.95, with half the
                // original offset left.
                viewPager.setTranslationY(currentTranslateY * (1 - springValue));
                viewPager.setScaleX(currentScale + (1 - currentScale) * springValue);
                viewPager.setScaleY(currentScale + (1 - currentScale) * springValue);
            }

            // The mask shown by prepareForDismiss is hidden only once the pager has settled.
            @Override public void onSpringAtRest(Spring spring) {
                spring.removeListener(this);
                maskView.setVisibility(View.GONE);
            }
        });
        spring.setEndValue(1);
    }

    private void updateMaskViewRect(RectF fromRect) {
        // Only runs with a non-empty parent rect; otherwise the mask shrinks to 0x0.
        if (parentVisibleRect.width() > 0 && parentVisibleRect.height() > 0) {
            int[] rootViewLocation = new int[2];
            rootLayout.getLocationOnScreen(rootViewLocation);
            // On versions before Lollipop the root's vertical screen offset is treated as 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) rootViewLocation[1] = 0;
            int fromTop = (int) fromRect.top;
            int fromBottom = (int) fromRect.bottom;
            // Top and bottom are clamped to the parent's visible rect in root coordinates, and the
            // bottom never goes above the top. Example: from 100..400 with visible 150..350 and
            // root y 0 gives top 150 and height 200.
            fromTop = Math.max(fromTop, parentVisibleRect.top - rootViewLocation[1]);
            fromBottom = Math.max(fromTop, Math.min(fromBottom, parentVisibleRect.bottom - rootViewLocation[1]));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) fromRect.width(), fromBottom - fromTop);
            lp.setMargins((int) fromRect.left, fromTop, 0, 0);
            maskView.setLayoutParams(lp);
        } else maskView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
    }

    private void playTransitionViewAnimation(final Bitmap srcBitmap, final RectF fromRect,
                                             final RectF toRect, final float toAlpha, final SpringConfig config,
                                             final OnAnimationFinishListener listener) {
        // Each call adds a new ImageView to the overlay; only the show animation's finish callback
        // clears the overlay.
        final ImageView transitionView = new ImageView(getActivity());
        transitionView.setImageBitmap(srcBitmap);
        // With no bitmap a solid placeholder is drawn instead: white when fading to 0, otherwise
        // the lightBg color.
        if (srcBitmap == null) {
            // 进入动画为0-1，退出动画为1-0
            if (toAlpha == 0) {
                transitionView.setBackgroundColor(Color.WHITE);
            } else {
                transitionView.setBackgroundColor(getActivity().getResources().getColor(R.color.lightBg));
            }
        }
        transitionView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The overlay is a FrameLayout, so the margins set on each update place the view
        // absolutely.
        animationView.addView(transitionView);
        Spring spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(config);
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                double progress = spring.getCurrentValue();
                // Each spring update interpolates position and size between the two rects.
                // Example: left 40 to 0 at progress 0.5 gives x 20.
                int x = (int) getInterpolationValue(fromRect.left, toRect.left, progress);
                int y = (int) getInterpolationValue(fromRect.top, toRect.top, progress);
                int width = (int) getInterpolationValue(fromRect.width(), toRect.width(), progress);
                int height = (int) getInterpolationValue(fromRect.height(), toRect.height(), progress);
                FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(width, height);
                ip.setMargins(x, y, 0, 0);
                transitionView.setLayoutParams(ip);
                // Alpha goes from 1 to toAlpha along the same progress.
                transitionView.setAlpha(getInterpolationValue(1, toAlpha, progress));
            }

            // At rest the finish callback runs and the listener is removed, so it fires once per
            // transition.
            @Override public void onSpringAtRest(Spring spring) {
                Log.e("REST:", String.valueOf(spring.getCurrentValue()));
                listener.onFinish();
                spring.removeListener(this);
            }
        });
        spring.setEndValue(1);
    }

    private void getRelativeLocationOnRoot(View view, int[] locationInOut) {
        int[] imageViewLocation = new int[2];
        // Both positions are screen coordinates, so their difference is the view's offset inside
        // the root.
        view.getLocationOnScreen(imageViewLocation);
        int[] rootLocation = new int[2];
        rootLayout.getLocationOnScreen(rootLocation);
        locationInOut[0] = imageViewLocation[0] - rootLocation[0];
        locationInOut[1] = imageViewLocation[1] - rootLocation[1];
    }

    private float getInterpolationValue(final float from, final float to, final double progress) {
        // Linear interpolation; progress values outside 0..1 extrapolate past the endpoints in the
        // same way.
        return (float) (from + (to - from) * progress);
    }

    /**
     * Public API
     */
    @Override
    public void dismiss() {
        // Taps, back presses and drag release can all reach this; only the first one starts the
        // close.
        if (isDismissing) return;
        prepareForDismiss();
        // Progress 0 means the background starts fading from fully opaque.
        playDismissAnimation(0);
    }

    public void show(final Context context, final ImageView fromImageView) {
        this.show(context, fromImageView, null);
    }

    public void show(final Context context, final ImageView fromImageView,
                     final OnPreviewFinishListener finishListener) {
        // Both are stored before show(context), so initView sees them when the dialog is created.
        this.finishListener = finishListener;
        this.fromImageView = fromImageView;
        show(context);
    }

    public void show(final Context context) {
        // Reads the host's visible rect when the host provides one; otherwise an empty rect turns
        // the mask off.
        if (context instanceof PreviewDialogPresenter) {
            parentVisibleRect = ((PreviewDialogPresenter) context).visibleRectOnScreen();
        } else {
            parentVisibleRect = new Rect(0, 0, 0, 0);
        }
        // Only a FragmentActivity has the support fragment manager; any other context just logs
        // and nothing is shown.
        if (context instanceof FragmentActivity) {
            show(((FragmentActivity) context).getSupportFragmentManager(), "photo_preview");
        } else {
            Log.e("Error", "Context 必须是FragmentActivity");
        }
    }

    // Actual overrides
    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are read before initView, which needs initialIndex and mediaList.
        mediaList = getArguments().getParcelableArrayList(KEY_MEDIAS);
        initialIndex = getArguments().getInt(KEY_INDEX, 0);
        initView();
        // The base class builds the dialog using the FullScreenDialog theme from getTheme.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(rootLayout);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Forces the window to match the parent in both directions, whatever the theme sets.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
        // Back goes to the animated dismiss. Both the key-down and the key-up reach here, and
        // isDismissing makes the second call return early.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }
    private void initView() {
        // Screen height is needed by playEmptyShowAnimation.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Setup rootlayout
        rootLayout = new RootView(getActivity());
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);

        // Add a mask view for the source image view
        maskView = new View(getActivity());
        // Children are added bottom to top: mask, background, pager, then the animation overlay on
        // top.
        maskView.setBackgroundColor(Color.WHITE);
        maskView.setVisibility(View.GONE);
        rootLayout.addView(maskView);

        // Add a layout to hold background
        backgroundLayout = new RelativeLayout(getActivity());
        rootLayout.addView(backgroundLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Add view pager for image items
        viewPager = new PhotoViewPager(getActivity(), initialIndex);
        viewPager.setPageMargin(IntKt.getDp(10));
        rootLayout.addView(viewPager, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The adapter is created here but attached only by one of the show animations.
        pagerAdapter = new PhotoPagerAdapter(initialIndex);

        // Add layout to hold view for animation
        animationView = new FrameLayout(getActivity());
        animationView.setClickable(false);
        rootLayout.addView(animationView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The background fades in from 0 to 1 over 400 while the show animation runs.
        ViewKtKt.playBackgroundColorAnimation(backgroundLayout, 0, 1, 400);
        // With a source view, the transition waits for the first global layout so the root and
        // source sizes are known; the listener removes itself after one run.
        if (fromImageView != null) {
            ViewTreeObserver observer = rootLayout.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    playShowAnimation(fromImageView);
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            playEmptyShowAnimation();
        }
    }

    @Override public void onPause() {
        // Players are paused before the base class handles the pause.
        viewPager.pauseAllPlayers();
        super.onPause();
    }

    // Layout to handle touch events
    public class RootView extends RelativeLayout {
        /**
         * Per-gesture state, reset on each ACTION_DOWN.
         */
        private int initialTouchX = 0;
        private int initialTouchY = 0;
        /**
         * Holds the system's scaled touch slop, the distance a finger must move before a drag is
         * decided.
         */
        private float touchSlot = 0; // Touch slot before intercepting the touch event
        private boolean draggingDown = false;
        private boolean draggingEventIgnored = false;
        private int onDragStartY = 0;

        public RootView(final Context context) {
            super(context);
            init();
        }

        public RootView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            ViewConfiguration configuration = ViewConfiguration.get(getContext());
            touchSlot = configuration.getScaledTouchSlop();
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Each new gesture starts undecided and not dragging.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                initialTouchX = (int) ev.getX();
                initialTouchY = (int) ev.getY();
                draggingDown = false;
                draggingEventIgnored = false;
                onDragStartY = 0;
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                float touchX = ev.getX();
                float touchY = ev.getY();
                int yDiff = (int) Math.abs(touchY - initialTouchY);
                int xDiff = (int) Math.abs(touchX - initialTouchX);
                // The decision is made once per gesture, the first time vertical movement passes
                // the slop. Later moves in the same gesture are not re-checked.
                if (yDiff > touchSlot && !draggingEventIgnored) {
                    draggingEventIgnored = true; // Prevent other move events until all fingers are lifted
                    // Intercepts only a single-finger move that is mostly vertical and downward.
                    // Anything else is left to the pager and PhotoView for paging and zooming.
                    if (yDiff > xDiff && touchY > initialTouchY && ev.getPointerCount() == 1) {
                        draggingDown = true;
                        onDragStartY = (int) touchY;
                        onDraggingStart();
                        Log.i("onIntercept:", "Dragging down");
                        // Returning true sends the rest of the gesture to onTouchEvent.
                        return true;
                    }
                }
            }
            // An IllegalArgumentException from the base class is treated as not intercepting.
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false; // Sometimes, it throws an IllegalArgumentException internally
            }
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            if (draggingDown) {
                // Offset is measured from where the drag was detected, not from the initial touch.
                int offSetY = (int) (ev.getY() - onDragStartY);
                // Progress is the offset as a fraction of view height, floored at 0. Example:
                // height 2000 and offset 300 give 0.15.
                float progress = Math.max(0, offSetY / (float)getHeight());
                if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    onDraggingDown((int) (ev.getY() - onDragStartY), progress);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing past 0.1 closes; 0.15 closes and 0.05 springs back.
                    if (progress > 0.1) {
                        onDragFinished(progress);
                    } else {
                        onDragCancelled(progress);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture always springs back.
                    onDragCancelled(progress);
                }
                return true;
            } else return super.onTouchEvent(ev);
        }
    }

    // Pager hosting the preview pages
    public class PhotoViewPager extends ViewPager {
        /**
         * Start page index, used to skip pausing on the first selection of that page.
         */
        private int initialIndex = -1;
        public PhotoViewPager(final Context context, final int initialIndex) {
            super(context);
            this.initialIndex = initialIndex;
            addOnPageChangeListener(new OnPageChangeListener() {
                @Override public void onPageScrollStateChanged(int state) {}
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                @Override public void onPageSelected(int position) {
                    // Pause players when a page other than the initial one is selected
                    if (PhotoViewPager.this.initialIndex != position) {
                        pauseAllPlayers();
                    }
                    // Reset after the first selection whatever the position.
                    PhotoViewPager.this.initialIndex = -1;
                }
            });
        }
        public PhotoViewPager(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public void pauseAllPlayers() {
            // Stops the shared audio manager as well as any video pages.
            ServiceAudioPlayerManager.Companion.getShared().stop();
            for (int i = 0; i < getChildCount(); i++) {
                // Each child is a page view built by the adapter, and each is cast to ViewGroup.
                ViewGroup childView = (ViewGroup) getChildAt(i);
                if (childView instanceof PreviewVideoView) {
                    ((PreviewVideoView) childView).pausePlayer();
                }
            }
        }

        public void releaseAllPlayers() {
            // Only video pages are released; other pages have no player here.
            for (int i = 0; i < getChildCount(); i++) {
                ViewGroup childView = (ViewGroup) getChildAt(i);
                if (childView instanceof PreviewVideoView) {
                    ((PreviewVideoView) childView).releasePlayer();
                }
            }
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Same guard as RootView against an IllegalArgumentException thrown inside the base
            // class.
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                return false;
            }

        }

        @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            return super.dispatchTouchEvent(ev);
        }
    }

    public class PhotoPagerAdapter extends PagerAdapter {
        private View mCurrentView;
        /**
         * Marks the first page to be built as the initial item; it is consumed on first use.
         */
        private int initialIndex = -1;
        public PhotoPagerAdapter(final int initialIndex) {
            this.initialIndex = initialIndex;
        }

        /**
         * Return the currently primary item view
         */
        public View getPrimaryItem() {
            return mCurrentView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager reports its current page here; getPrimaryItem returns it.
            mCurrentView = (View) object;
        }

        @Override public int getCount() {
            return mediaList.size();
        }
        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override public Object instantiateItem(ViewGroup container, final int position) {
            // True only for the first build of the start position, and passed on to video pages.
            boolean isInitialItem = initialIndex == position;
            if (isInitialItem) initialIndex = -1;
            final SmMedia item = mediaList.get(position);
            // The cached thumbnail is handed over once and then dropped from the map.
            Bitmap bitmap = cachedInitialBitmap.get(item.getUrl());
            if (bitmap != null)
                cachedInitialBitmap.remove(item.getUrl());
            // Items with type 3 get an audio page, type 2 a video page, and any other type a photo
            // page.
            if (item.getMediaType() == 3) {
                PreviewAudioView previewAudioView = new PreviewAudioView(container.getContext());
                previewAudioView.setId(View.generateViewId());
                container.addView(previewAudioView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // The position tag is what playDismissAnimation looks up to find the current
                // image.
                previewAudioView.photoView.setTag(position);
                previewAudioView.setMedia(item, bitmap, PhotoPreviewDialog.this);
                previewAudioView.photoView.setOnViewTapListener(new OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        dismiss();
                    }
                });
                return previewAudioView;
            } else if (item.getMediaType() == 2) {
                PreviewVideoView videoView = new PreviewVideoView(container.getContext());
                videoView.setId(View.generateViewId());
                container.addView(videoView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                videoView.getPhotoView().setTag(position);
                // The video page also gets the initial-item flag.
                videoView.setMedia(item, bitmap, isInitialItem, PhotoPreviewDialog.this);
                // The video page's back action goes to the animated dismiss.
                videoView.onBackListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                };
                // A long press goes to showActionDialog.
                videoView.setCustomLongClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showActionDialog();
                    }
                });
                return videoView;
            } else {
                PreviewPhotoView photoView = new PreviewPhotoView(container.getContext());
                photoView.setId(View.generateViewId());
                container.addView(photoView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                photoView.photoView.setTag(position);
                photoView.setMedia(item, bitmap, PhotoPreviewDialog.this);
                photoView.photoView.setOnViewTapListener(new OnViewTapListener() {
                    @Override
                    public void onViewTap(View view, float x, float y) {
                        dismiss();
                    }
                });
                // A long press goes to showActionDialog.
                photoView.photoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showActionDialog();
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
                return photoView;
            }
        }
        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are removed as the pager pages away from them.
            container.removeView((View) object);
            // A video page's player is released when it leaves the pager.
            if (object instanceof PreviewVideoView) {
                ((PreviewVideoView) object).releasePlayer();
            }
        }
    }

    private void showActionDialog() {

    }

    private void downloadImage() {

    }

    /**
     * Called by playTransitionViewAnimation once its spring comes to rest.
     */
    private interface OnAnimationFinishListener {
        void onFinish();
    }
}
