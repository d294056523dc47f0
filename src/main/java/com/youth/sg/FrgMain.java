/*
 * Shows one tab's image grid, fetched page by page as JSON from a URL that carries the page
 * number, the tab number and the device ID. The scroll listener calls loadMoreData, which starts a
 * TaskGallery; its onPostExecute parses the reply with Gson and appends the items to the shared
 * arImg list, which it then hands to the AdpImg adapter. Tapping a cell opens ActPager with the
 * whole list serialized as JSON. onClickRefresh clears the image loader's caches and the list,
 * then loads page 0 again.
 */
package com.youth.sg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FrgMain extends Fragment {
	/**
	 * Last page number given by the scroll listener, passed on to the pager; stays 0 until the
	 * first onLoadMore.
	 */
	private int mPage;
	/**
	 * Tab index from the arguments, sent as the orderby query value and used in the saved-state
	 * key.
	 */
	private int mTabnum;
	private GridView gridView;
	private View _view;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private AdpImg adpimg;

	/**
	 * Holds every parsed item across pages; once updateList has been called the adapter holds this
	 * same list, so clearing or appending here reaches the grid.
	 */
	private List<LibImg.cImg> arImg = new ArrayList<LibImg.cImg>();
	
	/**
	 * The tab number goes in the arguments bundle, which the platform keeps when it re-creates the
	 * fragment; onCreate reads it back.
	 */
	static FrgMain newInstance(int tabnum) {
		FrgMain f = new FrgMain();
		
		Bundle args = new Bundle();
		args.putInt("tabnum", tabnum);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fragment falls back to tab 0.
        mTabnum = getArguments() != null ? getArguments().getInt("tabnum") : 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.frg_main, container, false);
		
		imageLoader = ImageLoader.getInstance();
		// The adapter gets the application context, so it holds no reference to the activity.
		adpimg = new AdpImg(this.getActivity().getApplicationContext());

		gridView = (GridView) _view.findViewById(R.id.gridview);
		gridView.setAdapter(adpimg);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPager(position);
			}
		});

		gridView.setOnScrollListener(new EndlessScrollListener() {
			// page is remembered before fetching so that a later tap can tell the pager which page
			// was last loaded.
			public void onLoadMore(int page, int totalItemsCount) {
				mPage = page;
				loadMoreData(page);
			}
		});
		
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory; the
		// three drawables cover loading, empty URL and failed load.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_loading)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		loadMoreData(0);
		return _view;
	}
	
	private void showPager(int position) {
        Intent intent = new Intent(this.getActivity().getApplicationContext(), ActPager.class);
        // pos indexes into arImg, which is sent whole as JSON so the pager can show the same items
        // in the same order.
        intent.putExtra("pos", position);
        intent.putExtra("page", mPage);
        intent.putExtra("tabnum", mTabnum);
        String jsonImg = LibImg.ImgToJson(arImg);
        intent.putExtra("jsonImg", jsonImg);
        startActivity(intent);
	}
	
	public void onClickRefresh(View v) {
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
		Toast.makeText(this.getActivity().getApplicationContext(), "Cache Cleared", Toast.LENGTH_SHORT).show();
		// The list is emptied before page 0 is reloaded; otherwise the fresh results would be
		// appended after the old items. The grid is told at once, so it asks for no old position.
		arImg.clear();
		adpimg.notifyDataSetChanged();
 		loadMoreData(0);
	}
 	
	/**
	 * The query pairs are appended with "&", so the url_json resource must already hold a "?";
	 * page 2 on tab 1 adds "&page=2&orderby=1&usercode=" and the device ID. Each call starts its
	 * own task, and its items are appended when that task completes.
	 */
	public void loadMoreData(Integer page) {
		String myUrl = this.getActivity().getApplicationContext().getResources().getString(R.string.url_json);
		myUrl = myUrl + "&page=" + page + "&orderby=" + mTabnum + "&usercode=" + LibDevice.getDeviceID(this.getActivity().getApplicationContext());
		new TaskGallery().execute(myUrl);
		Log.i("loadMoreData", myUrl);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key holds the tab number, so tab 2 saves under "jsonImg2" and tabs do not overwrite
        // each other.
        outState.putString("jsonImg" + mTabnum, LibImg.ImgToJson(arImg));
    }
	
	@Override
	public void onActivityCreated(Bundle inState) {
		super.onActivityCreated(inState);
	}
	
	/**
	 * getItem returns null, so callers must work from the position and not from the item.
	 */
	public class AdpImg extends BaseAdapter {
		private List<LibImg.cImg> mImg = new ArrayList<LibImg.cImg>();
		private Context mContext;
		private final LayoutInflater mInflater;

		public AdpImg(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		public int getCount() {
			return mImg.size();
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			
			// A new row is inflated only when no recycled view is offered; the ViewHolder in the
			// tag saves the findViewById lookups on reuse.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.itm_gallery, parent, false);
				holder = new ViewHolder();
				holder.myimgview = (ImageView)view.findViewById(R.id.image);
				holder.myrating = (TextView)view.findViewById(R.id.tv_rating);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			String strRating = "";
			Integer valRating = mImg.get(position).rv;
			// Negative ratings keep their own minus sign, others get a plus: -3 shows "-3", 0
			// shows "+0", 5 shows "+5".
			if (valRating < 0) {
				strRating = valRating.toString();
			} else {
				strRating = "+" + valRating.toString();
			}
			
			imageLoader.displayImage(mImg.get(position).url, holder.myimgview, options);
			holder.myrating.setText(strRating);
			return view;
		}
		
		public void updateList(List<LibImg.cImg> newImg) {
			// The reference is kept, not copied, so later changes to the passed list show up after
			// the next notifyDataSetChanged.
			mImg = newImg;
			notifyDataSetChanged();
		}
		
		private class ViewHolder {
			public ImageView myimgview;
			public TextView myrating;
		}
	}
	
	private class TaskGallery extends AsyncTask <String, Integer, String> {
		/**
		 * The spinner is looked up when the task is built, so _view must already be inflated;
		 * loadMoreData is only called after onCreateView sets it.
		 */
		ProgressBar spinner = (ProgressBar)_view.findViewById(R.id.loading);
		
		protected void onPreExecute() {
			spinner.setVisibility(View.VISIBLE);
		}
		
		protected String doInBackground(String... params) {
			// Runs off the UI thread; an empty string from the reader is treated as a failed fetch
			// below.
			return LibJson.readJSON(params[0]);
		}
		
		protected void onPostExecute(String result) {
			try {
				// A null result throws here and lands in the catch, giving the same failure toast.
				if (result.length() > 0) {
					Gson gson = new Gson();
					// The reply must be a JSON array of image objects; anything else throws and is
					// caught.
					final LibImg.cImg myImg[] = gson.fromJson(result, LibImg.cImg[].class);
					for (LibImg.cImg itm : myImg) {
						arImg.add(itm);
					}
			        adpimg.updateList(arImg);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "Failed to update gallery.", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// A reply that can't be read is a failure too; the spinner below is hidden on every path.
				Log.d("Task", String.valueOf(e));
				Toast.makeText(spinner.getContext(), "Failed to update gallery.", Toast.LENGTH_SHORT).show();
			}
			
			spinner.setVisibility(View.GONE);
		}
	}		
}
