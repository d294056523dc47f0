/*
 * Shows a list of images one per page, so the user can swipe through them, zoom in and rate them.
 * The list comes as JSON in the intent extras, together with a start position, a server page
 * number and a tab number. The inner AdpPager shows each image in a PhotoView through Universal
 * Image Loader. Swiping updates pos and the rating text, and near the end of a list longer than
 * 20, TaskGallery fetches the next page and appends it to the shared arImg. The QuickAction menu
 * shares or saves the disk-cached file for pos, or opens rating. The like and dislike handlers
 * post a vote through TaskRating. An interstitial ad is shown at most once per activity, after a
 * share returns or at random after a save.
 */
package com.youth.sg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import uk.co.senab.photoview.PhotoView;

public class ActPager extends ActionBarActivity {
    HackyViewPager pager;
    /**
     * Index of the image on screen. onPageSelected keeps it current, and the share, save and
     * rating actions read it.
     */
    private Integer pos = 0;
    private AdpPager adppager;
    /**
     * After updateList(arImg), AdpPager's mImg refers to this same list object. That is why
     * TaskGallery can append here and then just notify the adapter.
     */
    private List<LibImg.cImg> arImg = new ArrayList<LibImg.cImg>();
    /**
     * mPage is the last server page requested, sent as "page". mTabnum is sent as "orderby".
     */
    private int mPage, mTabnum;

    // For QuickAction
    private final static int ID_SHARE = 1;
    private final static int ID_SAVE = 2;
    private final static int ID_RATE = 3;

    // For Admob
    private AdView adBanner;
    private InterstitialAd adInterstitial;
    /**
     * Set true in onCreate and cleared after the first interstitial is shown, so at most one is
     * shown per activity.
     */
    private boolean bShowInterstitial = false;

    // For Universal Image Loader
    DisplayImageOptions options;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pager);
        // The support action bar is hidden; the layout's own buttons drive paging and the menu.
        getSupportActionBar().hide();

        Bundle extras = getIntent().getExtras();
        // Without extras the list stays empty and pos stays 0. showRating and the save and rating
        // paths check against the empty list.
        if (extras != null) {
            pos = extras.getInt("pos");
            mPage = extras.getInt("page");
            mTabnum = extras.getInt("tabnum");
            arImg = LibImg.ImgFromJson(extras.getString("jsonImg"));
        }

        // ==========================================================================================
        // Initialise UIL Config
        // ==========================================================================================
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
                .cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))
                .build();

        // ==========================================================================================
        // Initialise QuickAction
        // ==========================================================================================
        ActionItem mnShare = new ActionItem(ID_SHARE, "Share", getResources().getDrawable(R.drawable.ic_menu_share));
        ActionItem mnSave = new ActionItem(ID_SAVE, "Save to SD Card", getResources().getDrawable(R.drawable.ic_menu_save));
        ActionItem mnRate = new ActionItem(ID_RATE, "Rate This App", getResources().getDrawable(R.drawable.ic_menu_star));
        final QuickAction quickAction;
        // The rate item is only added when LibPrefs.canShowAppRater(this, 1, 10) returns true.
        boolean CanShowAppRater = LibPrefs.canShowAppRater(this, 1, 10);

        quickAction = new QuickAction(this, 1);
        quickAction.addActionItem(mnShare);
        quickAction.addActionItem(mnSave);
        if (CanShowAppRater) {
            quickAction.addActionItem(mnRate);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int mypos, int actionId) {
                if (actionId == ID_SHARE) {
                    try {
                        // The file is not added to the gallery here. With an empty list, or an
                        // image that is not cached, an exception is thrown here or at
                        // Uri.fromFile(null) and caught below, so nothing is shared.
                        File fileNew = copyImage(arImg.get(pos).url, false);

                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        sharingIntent.setType("image/jpeg");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileNew));
                        // The result request lets onActivityResult show the interstitial once the
                        // share chooser returns.
                        startActivityForResult(Intent.createChooser(sharingIntent, "Share image using"),
                                ID_SHARE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (actionId == ID_SAVE) {
                    // The bounds check comes first, so get() is never called on a missing index.
                    // The toast shows only when a file was written; copyImage shows its own error
                    // toasts.
                    if (pos < arImg.size() && copyImage(arImg.get(pos).url, true) != null) {
                        Toast.makeText(ActPager.this, "Image Saved.", Toast.LENGTH_SHORT).show();
                    }
                    // The interstitial is tried only when LibPrefs.getRandomBoolean(3) returns
                    // true, whether or not the save worked.
                    if (LibPrefs.getRandomBoolean(3)) {
                        displayInterstitial();
                    }
                } else if (actionId == ID_RATE) {
                    try {
                        LibPrefs.launchMarket(ActPager.this);
                        LibPrefs.disableRater(ActPager.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ImageButton btnMenu = (ImageButton) findViewById(R.id.buttonMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.show(v);
            }
        });

        adppager = new AdpPager(this);
        pager = (HackyViewPager) findViewById(R.id.pager);
        pager.setAdapter(adppager);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Listener state: isLoading blocks a second fetch while one is pending, and oldCount
            // holds the list size when that fetch started.
            boolean isLoading = false;
            int oldCount=0;
            @Override
            public void onPageSelected(int page) {
                pos = page;
                showRating(page);

                // Load the next page when nearing the end of the list
                int cnt = adppager.getCount();
                // Example: with cnt 30, selecting page 26 (more than 25) starts a fetch, but page
                // 25 does not. Lists of 20 or fewer never fetch. isLoading is cleared only by a
                // later selection that sees cnt above oldCount. If a fetch adds nothing, isLoading
                // stays true and no further pages are requested.
                if ((page > cnt - 5) && (cnt > 20) && (!isLoading)) {
                    // mPage goes up before the request, so a failed fetch still advances the page
                    // number.
                    mPage++;
                    isLoading = true;
                    loadMoreData(mPage);
                    oldCount = cnt;
                } else if (cnt > oldCount && isLoading) {
                    isLoading = false;
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The list must reach the adapter before setCurrentItem, or pos would be out of range and
        // clamped.
        adppager.updateList(arImg);
        pager.setCurrentItem(pos);
        // Called directly because setting the start page does not always run onPageSelected, for
        // example when pos is 0.
        showRating(pos);

        // Admob
        bShowInterstitial = true;
        loadAdmob();
    }

    /**
     * The emulator and the listed devices are registered as test devices, so they receive test
     * ads.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("69FBABC7722115C593416B90AF16D657")
                .addTestDevice("CD51ED50D6994E31E6D1E2AF45C7656D").build();
    }

    private void loadAdmob() {
        // Create the adView
        adBanner = new AdView(getApplicationContext());
        adBanner.setAdUnitId(getResources().getString(R.string.ad_id_banner));
        adBanner.setAdSize(AdSize.BANNER);

        // Initiate a generic request to load it with an ad
        adBanner.loadAd(getAdRequest());

        // Add the AdView to the view hierarchy. The view will have no size until the ad is loaded.
        LinearLayout layout = (LinearLayout) findViewById(R.id.LayoutPager);
        layout.addView(adBanner);

        // Only show Interstitial when necessary
        if (bShowInterstitial) {
            // Create the interstitial.
            adInterstitial = new InterstitialAd(getApplicationContext());
            adInterstitial.setAdUnitId(getResources().getString(R.string.ad_id_interstitial));

            // Load ad into Interstitial
            adInterstitial.loadAd(getAdRequest());
        }
    }

    public void displayInterstitial() {
        // Does nothing until the interstitial has loaded. After one show the flag is cleared, so
        // later calls do nothing.
        if (bShowInterstitial && adInterstitial.isLoaded()) {
            adInterstitial.show();
            // Passes the application context to LibPrefs.setLastInterstitial right after the ad is
            // shown.
            LibPrefs.setLastInterstitial(this.getApplicationContext());
            bShowInterstitial = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ID_SHARE) {
            displayInterstitial();
        }
    }

    @Override
    public void onDestroy() {
        // adBanner is only set in loadAdmob, hence the null check before releasing the banner.
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    /**
     * Copies the disk-cached file, since only cached images can be saved. The name is
     * <millis>.jpg. Returns null when the URL has no cached file or the copy fails.
     */
    private File copyImage(String urlImage, boolean canAddToGallery) {
        // File name structure: <app name>/<current millis>.jpg
        String path = Environment.getExternalStorageDirectory().toString() + "/"
                + getString(R.string.app_name);
        // The current time in milliseconds names the file, e.g. 1400000000000.jpg.
        String filename = String.format("%d.jpg", System.currentTimeMillis());

        File fileDir = new File(path);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        File fileNew = null;
        // Only the disk cache is searched. The display options cache on disk but not in memory, so
        // a fully shown image can be found here.
        File cachedImage = DiskCacheUtils.findInCache(urlImage, ImageLoader.getInstance().getDiskCache());
        if (cachedImage != null) {
            try {
                fileNew = new File(path, filename);
                LibImg.copyFile(cachedImage, fileNew);
                if (canAddToGallery) {
                    addImageToGallery(fileNew);
                }
            } catch (Exception e) {
                // Callers treat null as failure: the share path throws and catches, and the save
                // path skips its success toast.
                fileNew = null;
                Toast.makeText(this, "Error! CopyFile failed.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Error! Cache not found.", Toast.LENGTH_SHORT).show();
        }

        return fileNew;
    }

    private void addImageToGallery(File fileNew) {
        // Scan the new file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The media scanner broadcast makes the new file show up in gallery apps.
        Uri contentUri = Uri.fromFile(fileNew);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void showRating(int position) {
        TextView textRating = (TextView) findViewById(R.id.textRating);
        // An empty list, as when started without extras, has no rating to show.
        if (position >= arImg.size()) {
            return;
        }
        Integer RatingValue = arImg.get(position).rv;
        // Example: rv 5 shows "+5", 0 shows "0" and -2 shows "-2", since negative numbers carry
        // their own sign.
        if (RatingValue > 0) {
            textRating.setText("+" + RatingValue.toString());
        } else {
            textRating.setText(RatingValue.toString());
        }
    }

    /**
     * Page adapter whose page objects are the inflated views themselves, which is why
     * isViewFromObject compares the view with the object and destroyItem removes that object.
     */
    private class AdpPager extends PagerAdapter {
        private Context mContext;
        private List<LibImg.cImg> mImg = new ArrayList<LibImg.cImg>();
        private final LayoutInflater mInflater;

        AdpPager(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mImg.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = mInflater.inflate(R.layout.itm_pager, view, false);

            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // Each page gets its own listener holding its own spinner, so loading and failure only
            // toggle the spinner on that page.
            imageLoader.displayImage(mImg.get(position).url, imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            String message = null;
                            switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                            }
                            // Every failure shows a toast and hides the spinner; the image view
                            // itself gets ic_error from the options.
                            Toast.makeText(ActPager.this, message, Toast.LENGTH_SHORT).show();

                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                        }
                    });

            // Returning the inflated view makes it the page object that isViewFromObject and
            // destroyItem receive.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {

        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own; the list survives through the activity's
            // onSaveInstanceState.
            return null;
        }

        public void updateList(List<LibImg.cImg> newImg) {
            // The reference is kept, not copied, so later changes to the caller's list show up
            // after the next notifyDataSetChanged.
            mImg = newImg;
            notifyDataSetChanged();
        }
    }

    public void loadMoreData(Integer page) {
        // Call JSON with page, orderby (tab number) and usercode
        String myUrl = getResources().getString(R.string.url_json) + "&page=" + page + "&orderby="
                + mTabnum + "&usercode=" + LibDevice.getDeviceID(getApplicationContext());
        // The fetch runs in the background; TaskGallery appends its result to arImg and refreshes
        // the pager.
        new TaskGallery().execute(myUrl);
        Log.i("loadMoreData", myUrl);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list, including pages loaded since launch, and the last page loaded are saved.
        // pos and tabnum are read again from the intent extras.
        outState.putString("jsonImg", LibImg.ImgToJson(arImg));
        outState.putInt("page", mPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // The list goes back first, so the pager's restored position is judged against it.
        arImg = LibImg.ImgFromJson(inState.getString("jsonImg"));
        // mPage comes back so the next fetch continues from the last page requested, not from the
        // one in the intent.
        mPage = inState.getInt("page");
        adppager.updateList(arImg);
        super.onRestoreInstanceState(inState);
    }

    private void sendRating(int ratingVal) {
        // An out-of-range pos, for example on an empty list, gives "0".
        String ImgId = pos < arImg.size() ? Integer.toString(arImg.get(pos).id) : "0";
        // An id of 0, or no image at all, is never rated.
        if (!ImgId.equals("0")) {
            String myUrl = getResources().getString(R.string.url_rating) + "?ImgId=" + ImgId
                    + "&UserCode=" + LibDevice.getDeviceID(getApplicationContext()) + "&RatingValue="
                    + Integer.toString(ratingVal);
            new TaskRating().execute(myUrl);
        }

    }

    /**
     * Sends a rating by reading the rating URL on a background thread. Any non-empty reply is
     * shown to the user as is, and an empty reply counts as failure.
     */
    private class TaskRating extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            return LibJson.readJSON(urls[0]);
        }

        protected void onPostExecute(String result) {
            try {
                if (result.length() > 0) {
                    Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "Failed to submit rating, please try again later.",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // A null reply makes result.length() throw, and that exception is logged here
                // instead of shown.
                Log.d("TaskRating", ex.getLocalizedMessage());
            }
        }
    }

    private class TaskGallery extends AsyncTask<String, Integer, String> {
        /**
         * Looked up once, when the task is created in loadMoreData, and reused for both show and
         * hide.
         */
        ProgressBar spinner = (ProgressBar) findViewById(R.id.loading);

        protected void onPreExecute() {
            spinner.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {
            return LibJson.readJSON(params[0]);
        }

        protected void onPostExecute(String result) {
            try {
                if (result.length() > 0) {
                    // ========================
                    // Deserialise JSON String
                    // ========================
                    Gson gson = new Gson();
                    // New images are appended after the existing ones, so current positions and
                    // pos stay valid.
                    LibImg.cImg[] myImg = gson.fromJson(result, LibImg.cImg[].class);
                    for (LibImg.cImg itm : myImg) {
                        arImg.add(itm);
                    }
                    // ========================

                    adppager.updateList(arImg);
                    Toast.makeText(getBaseContext(), "List Updated.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ActPager.this, "Failed to update gallery.", Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (Exception ex) {
                // A reply that can't be read is a failure too.
                Log.d("Task", String.valueOf(ex));
                Toast.makeText(ActPager.this, "Failed to update gallery.", Toast.LENGTH_SHORT).show();
            }

            // Runs after every outcome, including a caught exception, so the spinner never stays
            // visible.
            spinner.setVisibility(View.GONE);
        }
    }

    private int getItem(int offset) {
        // ViewPager clamps out-of-range items. From page 0, getItem(-1) gives -1, which the pager
        // treats as 0.
        return offset + pager.getCurrentItem();
    }

    /**
     * Takes a View, matching the signature android:onClick handlers need. The same holds for the
     * other onClick methods.
     */
    public void onClickRight(View v) {
        pager.setCurrentItem(getItem(1));
    }

    public void onClickLeft(View v) {
        pager.setCurrentItem(getItem(-1));
    }

    public void onClickLike(View v) {
        // Votes +1 for the image at pos; sendRating skips images whose id is 0.
        sendRating(+1);
    }

    public void onClickDislike(View v) {
        sendRating(-1);
    }
}
