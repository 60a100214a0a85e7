/*
 * Displays one document page, or a two-page spread, as a bitmap rendered off the UI thread at the
 * fitted size, plus an optional sharper patch rendered for the visible region once the view is
 * zoomed. A subclass supplies rendering through drawPage, link data through getLinkInfo, the page
 * count and the landscape checks. setCore must run before setPage, because sizing consults the
 * core. setPage sizes the page, starts the render task and builds an overlay view whose onDraw
 * paints search boxes and link decorations and collects link rectangles in view pixels. onLayout
 * then takes the collected html links and positions a pool of six WebViews over them. addHq and
 * removeHq manage the zoom patch, which onLayout keeps or drops.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rennenor.leatherbeds.R;
import com.rennenor.leatherbeds.activity.CustomPDFViewerActivity;
import com.rennenor.leatherbeds.model.Links;
import com.rennenor.leatherbeds.util.LazyListAdapter;

import java.io.File;
import java.util.ArrayList;

public abstract class PageView extends ViewGroup {
	private static final int BACKGROUND_COLOR = Color.WHITE;
	/**
	 * Milliseconds onPreExecute waits before showing the busy indicator, so a render that finishes
	 * sooner never shows it.
	 */
	private static final int PROGRESS_DIALOG_DELAY = 200;
	private final Context mContext;
	protected int mPageNumber;
	private Point mParentSize;
	protected Point mSize;   // Size of page at minimum zoom
	/**
	 * Factor from document page units to pixels at minimum zoom, chosen in setPage; the overlay
	 * multiplies it by the current zoom to place link and search rectangles.
	 */
	protected float mSourceScale;
	private ImageView mEntire; // Image rendered at minimum zoom
	/**
	 * Left-hand or only page bitmap at minimum zoom; in spread mode it is half of mSize.x wide.
	 */
	private Bitmap mEntireBm;
	/**
	 * Right-hand page bitmap of a two-page spread; onPostExecute joins it to mEntireBm with
	 * combineImages before display.
	 */
	private Bitmap mEntireBm1;
	/**
	 * Render task for mEntireBm and mEntireBm1, whose result is the per-page link arrays later
	 * stored in mLinks; setPage and blank cancel and replace it.
	 */
	private AsyncTask<Void,Void,ArrayList<LinkInfo[]>> mDrawEntire;
	private Point mPatchViewSize; // View size on the basis of which the patch was created
	/**
	 * Patch rectangle relative to this view's top-left, set when a patch render completes and
	 * cleared when the zoom changes or removeHq runs.
	 */
	private Rect mPatchArea;
	private ImageView mPatch;
	/**
	 * Background render of the high-quality patch; addHq and removeHq cancel any previous one, so
	 * only the latest result is applied.
	 */
	private AsyncTask<PatchInfo,Void,PatchInfo> mDrawPatch;
	/**
	 * Link arrays in page units from the last finished render: index 0 is the left or only page,
	 * index 1 the right page of a spread.
	 */
	private ArrayList<LinkInfo[]> mLinks;
	public View mSearchView;
	/**
	 * Set by blank and cleared by setPage; while set, the overlay draws neither search boxes nor
	 * links.
	 */
	private boolean mIsBlank;
	private ProgressBar mBusyIndicator;
	/**
	 * Bound to the looper of the thread that constructs the view, so posted runnables such as the
	 * delayed busy indicator run on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * True from API 14 on; it makes setPage drop and reallocate mEntireBm on every call.
	 */
	private boolean mUsingHardwareAcceleration;
	/**
	 * Search hit rectangles in page units, scaled to view pixels each time the overlay draws.
	 */
	private RectF[] mSearchBoxes;
	/**
	 * Link rectangles converted to view pixels, rebuilt from scratch on every overlay draw.
	 */
	public ArrayList<LinkInfo> allLinks;
	/**
	 * Html links in view pixels, collected by the overlay's onDraw and then consumed and cleared
	 * by onLayout to place the web views.
	 */
	public ArrayList<LinkInfo> htmlLinks;
	/**
	 * True when setPage chose the fill-the-screen landscape sizing; it also triggers the refit for
	 * documents the core reports as landscape.
	 */
	public boolean shouldFirstZoomOut = false;
	protected abstract LinkInfo [] getLinkInfo(int pageNumber) ;
	protected abstract int getTotalPageCount() ;
	/**
	 * Callers pass true where the result selects the two-page spread layout, and false where it
	 * selects the single landscape page path.
	 */
	protected abstract boolean isInLandscapeMode(boolean toDoublePageMode);
	protected abstract LinkInfo [] getUrlLinkInfo();
	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Last html or Line link built by the overlay, in view pixels.
	 */
	public LinkInfo mTempLinkInfo;
	Links link=null;
	/**
	 * Bitmap drawn over embed links; it is decoded once per view in the constructor.
	 */
	private Bitmap icon;
	/**
	 * Must be set through setCore before setPage, which dereferences it on every call.
	 */
	private MuPDFCore core;
	/**
	 * Colour strings such as #FF0000 parsed from link urls; as fields, a value persists across
	 * links and draws until another url overwrites it.
	 */
	private String Box_Color;
	private String Highlight_Color;
	int indexOfWebview1;
	/**
	 * Static, so it holds the scale of the most recently drawn overlay of any PageView instance.
	 */
	public static float scaleValue;
	public Boolean flag= false;
	/**
	 * False after setPage so the next html layout loads each web view's file; onLayout sets it
	 * true so later layouts only reposition the views.
	 */
	Boolean isReloaded =false;
	/**
	 * Pool of Links entries, each owning one WebView; setPage grows it to six and nothing here
	 * removes entries.
	 */
	ArrayList<Links> linkList =new ArrayList<Links>();
	
	/**
	 * When true, onMeasure takes the offered size instead of the larger page size.
	 */
	public boolean isForDoubleZoom = false;
	
	/**
	 * parentSize is kept by reference and drives page sizing, the busy indicator limit and the
	 * patch area. The icon is decoded here so every overlay draw can reuse it.
	 */
	public PageView(Context c, Point parentSize) {
		super(c);
		mContext = c;
		mParentSize = parentSize;
		setBackgroundColor(BACKGROUND_COLOR);
		setMinimumWidth(parentSize.x);
		mUsingHardwareAcceleration = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		icon = BitmapFactory.decodeResource(c.getResources(), R.drawable.youtube);
	}

	/**
	 * Shows an empty page with a busy indicator while the page content is unknown: it stops any
	 * pending full render, clears both images and falls back to the parent size if the page was
	 * never sized. Unlike onPreExecute, it shows the indicator at once. It does not cancel the
	 * patch task.
	 */
	public void blank(int page) {
		
		if(mDrawEntire!=null)
		{
			mDrawEntire.cancel(true);
			mDrawEntire=null;
		}
	
		// Stops the overlay from drawing stale search boxes and links until setPage runs.
		mIsBlank = true;
		mPageNumber = page;
		// onMeasure reads mSize without a null check, so a blank page needs a size here.
		if (mSize == null)
			mSize = mParentSize;

		if (mEntire != null)
			mEntire.setImageBitmap(null);
		if (mPatch != null)
			mPatch.setImageBitmap(null);

		// The indicator is created only if absent, so repeated blank calls share one.
		if (mBusyIndicator == null) {
			mBusyIndicator = new ProgressBar(mContext);
			mBusyIndicator.setIndeterminate(true);
			mBusyIndicator.setBackgroundResource(R.drawable.busy);
			addView(mBusyIndicator);
		}
	}

	/**
	 * Sets every pooled web view GONE. setPage calls it so the previous page's web content does
	 * not show over the new page, and onLayout calls it before placing the current html links.
	 */
	public void hideWebView(){
			for(int i=0;i<linkList.size();i++){
			WebView web=linkList.get(i).getWebview();
			if(web!=null){
				web.setVisibility(View.GONE);
				}
			}
		
		}
		
	
	/**
	 * Sizes the view for a page whose source size is given in page units, allocates the bitmaps
	 * and starts rendering. The later steps rely on the mSize and mSourceScale set here and on
	 * core being non-null.
	 */
	public void setPage(int page, PointF size) {
		hideWebView();
		
		// Lets the next onLayout load the new page's html files instead of only moving the views.
		isReloaded=false;
		
		// Cancel pending render task
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		mIsBlank = false;

		// Render the page in the background
		mPageNumber = page;
		// The page image view is created once and reused for every later page.
		if (mEntire == null) {
			mEntire = new OpaqueImageView(mContext);
			mEntire.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
			addView(mEntire);
		}

		//check to see of view is in landscape or portrait mode
		Point newSize;
		// Fill sizing applies when the parent is at least as wide as it is tall and either
		// isInLandscapeMode(false) is false or the page is neither index 0 nor the final index of
		// an even count. For example, 20 pages at index 10 gives 2*10 equal to 20 and 20 is even,
		// so fit sizing is used.
		if (mParentSize.x >= mParentSize.y && (!isInLandscapeMode(false) || (mPageNumber !=0 && !(getTotalPageCount()==2*mPageNumber && getTotalPageCount()%2 == 0)))) {
		
			// Landscape - size page to fill parent's width and height
			mSourceScale = Math.max((float)mParentSize.x/size.x,(float)mParentSize.y/size.y);
			newSize = new Point((int)(size.x*mSourceScale),(int)(size.y*mSourceScale));
			shouldFirstZoomOut=true;
		} else {
			
			// Portrait - size page to fit within parent
			mSourceScale = Math.min((float)mParentSize.x/size.x,(float)mParentSize.y/size.y);
			newSize = new Point((int)(size.x*mSourceScale),(int)(size.y*mSourceScale));
			shouldFirstZoomOut=false;
		}
		mSize = newSize;
		// In spread mode, when core.isPDFLandscapeMode() is false, the stored height is halved;
		// mSize and newSize are the same Point, so newSize.y halves too.
		if (isInLandscapeMode(true) && !core.isPDFLandscapeMode()) {
			mSize.y = newSize.y / 2; //Half the height
			mEntire.setMaxWidth(mSize.x/2);
				} else if(core.isPDFLandscapeMode() && shouldFirstZoomOut) {
					mSourceScale = Math.min((float)mParentSize.x/size.x,(float)mParentSize.y/size.y);
					newSize = new Point((int) (size.x*mSourceScale),(int)(size.y*mSourceScale));
					mSize = newSize;
		} 
		
		// With hardware acceleration the image is detached and the bitmap dropped, so the size
		// test below always allocates a new one.
		if (mUsingHardwareAcceleration) {
			mEntire.setImageBitmap(null);
			mEntireBm = null;
		}
		try {
			// A new bitmap is made only when none exists or its size differs; in spread mode each
			// page bitmap is half of mSize.x wide.
			if (mEntireBm == null || mEntireBm.getWidth() != newSize.x
					|| mEntireBm.getHeight() != newSize.y) {

				if (isInLandscapeMode(true) && !core.isPDFLandscapeMode()) {
					mEntireBm = Bitmap.createBitmap(mSize.x/2, mSize.y,
							Bitmap.Config.ARGB_8888);
				} else {
					mEntireBm = Bitmap.createBitmap(mSize.x, mSize.y,
							Bitmap.Config.ARGB_8888);
				}
			}
			// The right-page bitmap exists only in spread mode and uses the same half-width size.
			if (isInLandscapeMode(true) && !core.isPDFLandscapeMode() && (mEntireBm1 == null
					|| mEntireBm1.getWidth() != newSize.x || mEntireBm1.getHeight() != newSize.y))

			{
				mEntireBm1 = Bitmap.createBitmap(mSize.x/2, mSize.y,
						Bitmap.Config.ARGB_8888);
			}
		} catch (java.lang.OutOfMemoryError e) {
			CustomPDFViewerActivity.LOG.error("\nPageView....OutOfMemoryException");
			e.printStackTrace();
		}

		// Renders the page or pages in the background and returns one link array per drawn page.
		mDrawEntire = new AsyncTask<Void, Void, ArrayList<LinkInfo[]>>() {
			@Override
			protected ArrayList<LinkInfo[]> doInBackground(Void... v) {

				ArrayList<LinkInfo[]> linkInfosCache = new ArrayList<LinkInfo[]>();
				// pageNo maps a spread index to document pages: spread 3 shows pages 5 and 6
				// (pageNo-1 and pageNo), while index 0 shows page 0 alone.
				int pageNo = mPageNumber * 2;
				if (isInLandscapeMode(true) && !core.isPDFLandscapeMode()) {
					if (mPageNumber == 0) {	
						drawPage(mEntireBm, mSize.x/2, mSize.y, 0, 0, mSize.x/2, mSize.y, 0);
						linkInfosCache.add(getLinkInfo(0));
					}
					else if (getTotalPageCount() == pageNo && getTotalPageCount() % 2 == 0) {
							drawPage(mEntireBm, mSize.x/2, mSize.y, 0, 0, mSize.x/2, mSize.y, pageNo - 1);
							linkInfosCache.add(getLinkInfo(pageNo - 1));

					} else {
						drawPage(mEntireBm, mSize.x/2, mSize.y, 0, 0, mSize.x/2, 0+mSize.y, pageNo - 1);
						linkInfosCache.add(getLinkInfo(pageNo - 1));
						drawPage(mEntireBm1, mSize.x/2, mSize.y, 0, 0, mSize.x/2,  mSize.y, pageNo);
						linkInfosCache.add(getLinkInfo(pageNo));
					} 
				} else if (isInLandscapeMode(false)) {
					drawPage(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y, pageNo - 1);
					linkInfosCache.add(getLinkInfo(pageNo - 1));
				}else{
					// Outside the landscape modes, -1 is passed to both drawPage and getLinkInfo,
					// leaving the page choice to the subclass.
					drawPage(mEntireBm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y, -1);
					linkInfosCache.add(getLinkInfo(-1));
				}
				// Arrays are added in drawing order, and the overlay relies on index 0 being the
				// left page and index 1 the right page.
				return linkInfosCache;
			}

			@Override
			protected void onPreExecute() {
				// Clears the old image so the previous page does not show while rendering.
				mEntire.setImageBitmap(null);

				if (mBusyIndicator == null) {
					mBusyIndicator = new ProgressBar(mContext);
					mBusyIndicator.setIndeterminate(true);
					mBusyIndicator.setBackgroundResource(R.drawable.busy);
					addView(mBusyIndicator);
					mBusyIndicator.setVisibility(INVISIBLE);
					// The indicator is added invisible and revealed only after
					// PROGRESS_DIALOG_DELAY.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							// onPostExecute nulls mBusyIndicator, so a render that ends within the
							// delay never shows the indicator.
							if (mBusyIndicator != null)
								mBusyIndicator.setVisibility(VISIBLE);
						}
					}, PROGRESS_DIALOG_DELAY);
				}
			}

			@Override
			protected void onPostExecute(ArrayList<LinkInfo[]> v) {
				// Runs on the UI thread: it removes the indicator, shows the result and hands the
				// links to the overlay.
				removeView(mBusyIndicator);
				mBusyIndicator = null;
				
				if (isInLandscapeMode(true) && !core.isPDFLandscapeMode()) {
					// In spread mode both half bitmaps are joined side by side; -1 places the
					// second right after the first.
					Bitmap bitmap = combineImages(mEntireBm, mEntireBm1, -1);
					mEntire.setImageBitmap(bitmap);
				} else {
					mEntire.setImageBitmap(mEntireBm);
				}
				mLinks = v;
				// Requests a redraw of this view and its children, so the overlay reads the new
				// mLinks.
				invalidate();
			}
		};

		mDrawEntire.execute();

		// The overlay is created once; its onDraw reads the current fields on every draw, so it
		// serves later pages too.
		if (mSearchView == null) {
			mSearchView = new View(mContext) {
				@Override
				protected void onDraw(final Canvas canvas) {
					// Both lists are recreated on each draw, which drops anything onLayout has not
					// yet consumed.
					allLinks = new ArrayList<LinkInfo>(0);
					htmlLinks= new ArrayList<LinkInfo>(0);
					super.onDraw(canvas);
					// Work out current total scale factor
					// from source to view
					float scale = (mSourceScale*(float) getWidth())/(float)mSize.x;
					scaleValue= scale;
					final Paint paint = new Paint();
					paint.setColor(Color.RED);
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setStrokeWidth(2);
					// Search boxes are filled in red at the scaled position, under the link
					// decorations drawn next.
					if (!mIsBlank && mSearchBoxes != null) {
						
						paint.setColor(Color.RED);
						for (RectF rect : mSearchBoxes)
							canvas.drawRect(rect.left * scale, rect.top
									* scale, rect.right * scale, rect.bottom
									* scale, paint);
					}
					if (!mIsBlank && mLinks != null) {
						
						paint.setColor(Color.RED);
							
							
							// This local paint shadows the field p; its colour stays at whatever
							// the last Box or Line link set, and is the Paint default of black
							// before any.
							Paint p = new Paint();
							p.setStyle(Paint.Style.FILL_AND_STROKE);
							p.setStrokeWidth(2);
							 // Only the first page's array is read here; the right page of a
							 // spread is handled after this loop.
							 LinkInfo [] linkInfos = mLinks.get(0);
							 
							// In spread mode each page is rendered at half width, so every link
							// coordinate is scaled and then halved.
							if (isInLandscapeMode(true) && !core.isPDFLandscapeMode())
							{
								
								
								for (LinkInfo linkInfo: linkInfos)
								{
									
									
               CustomPDFViewerActivity.LOG.debug("\nIn PageView.....Page Url Test ",linkInfo + " :: linkInfo.pageUrl :: "+linkInfo.pageUrl);
									
									// The url is split on dashes; if the first part ends in Line
									// or Box, the second part becomes a colour, so a first part
									// ending in Box followed by -FF0000 sets Box_Color to #FF0000.
									// pageUrl must be non-null, and such a url must contain a
									// dash, because Array[1] is read unchecked.
									String Array[] = linkInfo.pageUrl.split("-");
									if(Array[0].endsWith("Line"))
									{
										Highlight_Color=Array[1];
										Highlight_Color = new StringBuilder().append('#').append(Highlight_Color).toString();
									}else if(Array[0].endsWith("Box"))
									{
										Box_Color=Array[1];
										Box_Color = new StringBuilder().append('#').append(Box_Color).toString();
									}
									// paint is red and stroked for the embed outlines; p carries
									// the per-link colours.
									paint.setStyle(Paint.Style.STROKE);
									if(!linkInfo.isUrl()){
										if(linkInfo.pageUrl!=null){
											if(linkInfo.pageUrl.startsWith("embed")){
												
											// The icon position divides the scaled centre by 2.2
											// and 2.1, not by 2 as the outline does.
											canvas.drawBitmap(icon,(float) ((linkInfo.centerX() * scale)/2.2 ),(float) ((linkInfo.centerY()*scale)/2.1 ),  paint);
												// Embed links are recorded in view pixels and
												// outlined with four lines.
												LinkInfo tmpLinkInfo = new LinkInfo((linkInfo.left*scale)/2f,(linkInfo.top*scale)/2f, (linkInfo.right*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
												
												allLinks.add(tmpLinkInfo);
												
												canvas.drawLine((linkInfo.left*scale)/2f,(linkInfo.top*scale)/2f,(linkInfo.left*scale)/2f,(linkInfo.bottom*scale)/2f,paint);
												canvas.drawLine((linkInfo.right*scale)/2f,(linkInfo.top*scale)/2f,(linkInfo.right*scale)/2f,(linkInfo.bottom*scale)/2f,paint);
												canvas.drawLine((linkInfo.left*scale)/2f,(linkInfo.top*scale)/2f,(linkInfo.right*scale)/2f,(linkInfo.top*scale)/2f,paint);
												canvas.drawLine((linkInfo.left*scale)/2f,(linkInfo.bottom*scale)/2f,(linkInfo.right*scale)/2f,(linkInfo.bottom*scale)/2f,paint);
												
												
											}else if(linkInfo.pageUrl.startsWith("html")){
												
												 // Html links are only collected, truncated to whole
												 // pixels; onLayout places a web view over each
												 // rectangle.
												 mTempLinkInfo = new LinkInfo(  (int) ((linkInfo.left * scale)/2.0 ), (int) ((linkInfo.top * scale)/2.0 ),  (int) ((linkInfo.right * scale)/2.0 ), (int) ((linkInfo.bottom * scale )/2.0 ) , linkInfo.pageUrl);
												htmlLinks.add(mTempLinkInfo);
												
											}else if(linkInfo.pageUrl.startsWith("mailto")){
												
												
												// mailto urls are decorated by their content: Box
												// draws a full outline in Box_Color, and Line draws
												// an underline along the bottom edge in
												// Highlight_Color.
												if(linkInfo.pageUrl.contains("Box")){
													if (Box_Color!=null)
														p.setColor(Color.parseColor(Box_Color));
													LinkInfo tmpLinkInfo = new LinkInfo((linkInfo.left*scale)/2f,(linkInfo.top*scale)/2f, (linkInfo.right*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
													
													allLinks.add(tmpLinkInfo);
													canvas.drawLine((linkInfo.left*scale/2.0f),(linkInfo.top*scale)/2f,(linkInfo.left*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
													canvas.drawLine((linkInfo.right*scale)/2.0f,(linkInfo.top*scale)/2f,(linkInfo.right*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
													canvas.drawLine((linkInfo.left*scale/2.0f),(linkInfo.top*scale)/2f,(linkInfo.right*scale)/2.0f,(linkInfo.top*scale)/2f,p);
													canvas.drawLine((linkInfo.left*scale/2.0f),(linkInfo.bottom*scale)/2f,(linkInfo.right*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
												
												}else if(linkInfo.pageUrl.contains("Line")){
													
													
													LinkInfo tmpLinkInfo = new LinkInfo((linkInfo.left*scale)/2f,(linkInfo.top*scale)/2f, (linkInfo.right*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
													
													allLinks.add(tmpLinkInfo);
													
													p.setStrokeWidth(2);
													if(Highlight_Color!=null)
													p.setColor(Color.parseColor(Highlight_Color));
													canvas.drawLine((linkInfo.left*scale/2.0f),(linkInfo.bottom*scale)/2f,(linkInfo.right*scale)/2.0f,(linkInfo.bottom*scale)/2f, p);

												}
												
											}
										
										}
									}else if(linkInfo.isUrl()){
										// http urls get the same Box and Line treatment; any other
										// url is neither drawn nor collected.
										if(linkInfo.pageUrl.startsWith("http") &&linkInfo.pageUrl.contains("Box")){
											if (Box_Color!=null)
												p.setColor(Color.parseColor(Box_Color));
											LinkInfo tmpLinkInfo = new LinkInfo((linkInfo.left*scale)/2f,(linkInfo.top*scale)/2f, (linkInfo.right*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
											
											allLinks.add(tmpLinkInfo);
									
											canvas.drawLine((linkInfo.left*scale/2.0f),(linkInfo.top*scale)/2f,(linkInfo.left*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
											canvas.drawLine((linkInfo.right*scale)/2.0f,(linkInfo.top*scale)/2f,(linkInfo.right*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
											canvas.drawLine((linkInfo.left*scale/2.0f),(linkInfo.top*scale)/2f,(linkInfo.right*scale)/2.0f,(linkInfo.top*scale)/2f,p);
											canvas.drawLine((linkInfo.left*scale/2.0f),(linkInfo.bottom*scale)/2f,(linkInfo.right*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
										}else if(linkInfo.pageUrl.startsWith("http") && linkInfo.pageUrl.contains("Line")){
											
											LinkInfo tmpLinkInfo = new LinkInfo((linkInfo.left*scale)/2f,(linkInfo.top*scale)/2f, (linkInfo.right*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
											
											allLinks.add(tmpLinkInfo);
											
											p.setStrokeWidth(2);
											if(Highlight_Color!=null)
											p.setColor(Color.parseColor(Highlight_Color));
											canvas.drawLine((linkInfo.left * scale)/2, (linkInfo.bottom* scale)/2, (linkInfo.right* scale)/2, (linkInfo.bottom* scale)/2, p);
										}
									}
								}//for loop ends
								// No colours are parsed from the right page's urls, so the colours
								// last set by the left page, or by an earlier draw, apply.
								if(mLinks.size()>1){
									// Second page of the spread is drawn shifted by one page width
									linkInfos = mLinks.get(1);
									for (LinkInfo linkInfo: linkInfos)
									{
										CustomPDFViewerActivity.LOG.debug("Page Url Test ",linkInfo + " :: linkInfo.pageUrl :: "+linkInfo.pageUrl);
										
										p.setStyle(Paint.Style.FILL_AND_STROKE);
										p.setStrokeWidth(2);
										if(!linkInfo.isUrl()){
											if(linkInfo.pageUrl!=null){
												if(linkInfo.pageUrl.startsWith("embed")){
													
													// The icon's position uses mSize.x/1.34 offsets,
													// while the outline below shifts by core.pageWidth
													// instead.
													float left = (float) (((linkInfo.left + mSize.x/1.34)*scale+(linkInfo.right+mSize.x/1.34)*scale)/2.4);
													float top = (float) (((linkInfo.top * scale)/2.0f+(linkInfo.bottom * scale)/2.0f)/2.5);
													
													canvas.drawBitmap(icon,left ,top,  paint);
													// Adding core.pageWidth in page units before scaling
													// moves the rectangle into the right half; for
													// example, pageWidth 600, left 100 and scale 2 give
													// (700*2)/2 = 700 pixels.
													LinkInfo tmpLinkInfo = new LinkInfo(((linkInfo.left + core.pageWidth)*scale)/2f,(linkInfo.top*scale)/2f, ((linkInfo.right + core.pageWidth)*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
													
													allLinks.add(tmpLinkInfo);
													System.out.println(tmpLinkInfo.left + ", " + tmpLinkInfo.top + ", " + tmpLinkInfo.right + ", "+tmpLinkInfo.bottom);
													
													canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,((linkInfo.left + core.pageWidth)*scale)/2.0f,(linkInfo.bottom*scale)/2f,paint);
													canvas.drawLine(((linkInfo.right + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.bottom*scale)/2f,paint);
													canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.top*scale)/2f,paint);
													canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.bottom*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.bottom*scale)/2f,paint);
													
													
												}else if(linkInfo.pageUrl.startsWith("html")){
													
													if (Highlight_Color!=null)
													p.setColor(Color.parseColor(Highlight_Color));
													 // Right-page html rectangle, shifted by pageWidth
													 // and halved like the others, then collected for
													 // onLayout.
													 mTempLinkInfo = new LinkInfo(  (int)(((linkInfo.left + core.pageWidth)*scale)/2f),(linkInfo.top*scale)/2f, ((linkInfo.right + core.pageWidth)*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
													
													htmlLinks.add(mTempLinkInfo);
													
												}else if(linkInfo.pageUrl.startsWith("mailto")){
													
													if(linkInfo.pageUrl.contains("Box")){
														
														LinkInfo tmpLinkInfo = new LinkInfo(((linkInfo.left + core.pageWidth)*scale)/2f,(linkInfo.top*scale)/2f, ((linkInfo.right + core.pageWidth)*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
														
														allLinks.add(tmpLinkInfo);
														
														if (Box_Color!=null)
															p.setColor(Color.parseColor(Box_Color));
														
														System.out.println(tmpLinkInfo.left + ", " + tmpLinkInfo.top + ", " + tmpLinkInfo.right + ", "+tmpLinkInfo.bottom +", " + linkInfo.pageUrl);
														
														canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,((linkInfo.left + core.pageWidth)*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
														canvas.drawLine(((linkInfo.right + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.bottom*scale)/2f,p);
														canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.top*scale)/2f,p);
														canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.bottom*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.bottom*scale)/2f,p);
													
													}else if(linkInfo.pageUrl.contains("Line")){
														
														LinkInfo tmpLinkInfo = new LinkInfo(((linkInfo.left+ core.pageWidth)*scale)/2f,(linkInfo.top*scale)/2f, ((linkInfo.right+ core.pageWidth)*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
														
														allLinks.add(tmpLinkInfo);
														
														if (Highlight_Color!=null)
														p.setColor(Color.parseColor(Highlight_Color));
														
														System.out.println(tmpLinkInfo.left + ", " + tmpLinkInfo.top + ", " + tmpLinkInfo.right + ", "+tmpLinkInfo.bottom +"," + linkInfo.pageUrl);
														
														 p.setStrokeWidth(2);
														canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.bottom*scale)/2f,((linkInfo.right + core.pageWidth)*scale)/2.0f,(linkInfo.bottom*scale)/2f, p);

													}
													
												}
											
											}
											// Logged once for each non-url link on the right page.
											CustomPDFViewerActivity.LOG.debug("IN DRAW METHOD","Drawing boxes with 1.34 as scale. "+mSize.x+" "+mSize.y);
										}else if(linkInfo.isUrl()){
											if(linkInfo.pageUrl.startsWith("http") &&linkInfo.pageUrl.contains("Box")){
												
												LinkInfo tmpLinkInfo = new LinkInfo(((linkInfo.left+ core.pageWidth)*scale)/2f,(linkInfo.top*scale)/2f, ((linkInfo.right+ core.pageWidth)*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
												
												allLinks.add(tmpLinkInfo);
												
												if (Box_Color!=null)
													p.setColor(Color.parseColor(Box_Color));
												
												System.out.println(tmpLinkInfo.left + ", " + tmpLinkInfo.top + ", " + tmpLinkInfo.right + ", "+tmpLinkInfo.bottom +", " + linkInfo.pageUrl);
												
												canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,((linkInfo.left + core.pageWidth)*scale)/2.0f,(linkInfo.bottom*scale)/2f,p);
												canvas.drawLine(((linkInfo.right + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.bottom*scale)/2f,p);
												canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.top*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.top*scale)/2f,p);
												canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.bottom*scale)/2f,(((linkInfo.right + core.pageWidth)*scale))/2.0f,(linkInfo.bottom*scale)/2f,p);
												
											}else if(linkInfo.pageUrl.startsWith("http") && linkInfo.pageUrl.contains("Line")){
												
												LinkInfo tmpLinkInfo = new LinkInfo(((linkInfo.left+ core.pageWidth)*scale)/2f,(linkInfo.top*scale)/2f, ((linkInfo.right+ core.pageWidth)*scale)/2f,(linkInfo.bottom*scale)/2f,linkInfo.pageUrl);
												
												allLinks.add(tmpLinkInfo);
												
												if (Highlight_Color!=null)
												p.setColor(Color.parseColor(Highlight_Color));
												
												System.out.println(tmpLinkInfo.left + ", " + tmpLinkInfo.top + ", " + tmpLinkInfo.right + ", "+tmpLinkInfo.bottom +"," + linkInfo.pageUrl);
												
												p.setStrokeWidth(2);
												canvas.drawLine(((linkInfo.left + core.pageWidth)*scale/2.0f),(linkInfo.bottom*scale)/2f,((linkInfo.right + core.pageWidth)*scale)/2.0f,(linkInfo.bottom*scale)/2f, p);
											}
										}
										
										
									}//for loop ends
								}
								
							}
							else
							{
								
								// On a single page, coordinates are scaled without halving, and a
								// null link array is tolerated only in this branch.
								if(linkInfos!=null)
								for (LinkInfo linkInfo: linkInfos)
								{
									CustomPDFViewerActivity.LOG.debug("Page Url Test ",linkInfo + " :: linkInfo.pageUrl :: "+linkInfo.pageUrl);
									Log.d("ondraw","ondraw");
									
									String Array[] = linkInfo.pageUrl.split("-");
									if(Array[0].endsWith("Line"))
									{
										Highlight_Color=Array[1];
										Highlight_Color = new StringBuilder().append('#').append(Highlight_Color).toString();
									}else if(Array[0].endsWith("Box"))
									{
										Box_Color=Array[1];
										Box_Color = new StringBuilder().append('#').append(Box_Color).toString();
									}
									if(!linkInfo.isUrl()){
										if(linkInfo.pageUrl!=null){
											if(linkInfo.pageUrl.startsWith("embed")){
												
												// The icon is drawn 35 pixels up and left of the
												// scaled link centre; in this mode embed links are
												// not added to allLinks.
												canvas.drawBitmap(icon,linkInfo.centerX() * scale-35 ,linkInfo.centerY()*scale-35,  paint);
												
											}else if(linkInfo.pageUrl.startsWith("html")){
												
												// Html rectangles keep fractional pixels here;
												// onLayout casts them to whole pixels when placing
												// the views.
												mTempLinkInfo = new LinkInfo(  linkInfo.left * scale, linkInfo.top * scale,  linkInfo.right * scale, linkInfo.bottom * scale  , linkInfo.pageUrl);
												htmlLinks.add(mTempLinkInfo);
												
											}else if(linkInfo.pageUrl.startsWith("mailto")){
												
												// In this mode Box outlines are drawn but not
												// collected, while Line links are added to allLinks.
												if(linkInfo.pageUrl.contains("Box")){
													if (Box_Color!=null)
														p.setColor(Color.parseColor(Box_Color));
													
													canvas.drawLine(linkInfo.left * scale,linkInfo.top * scale, linkInfo.left*scale, linkInfo.bottom*scale, p);
													canvas.drawLine(linkInfo.right * scale,linkInfo.top * scale, linkInfo.right*scale, linkInfo.bottom*scale, p);
													canvas.drawLine(linkInfo.left * scale,linkInfo.top * scale, linkInfo.right*scale, linkInfo.top*scale, p);
													canvas.drawLine(linkInfo.left * scale,linkInfo.bottom * scale, linkInfo.right*scale, linkInfo.bottom*scale, p);
												
												}else if(linkInfo.pageUrl.contains("Line")){
													if (Highlight_Color!=null)
													p.setColor(Color.parseColor(Highlight_Color));
													mTempLinkInfo = new LinkInfo(  linkInfo.left * scale, linkInfo.top * scale,  linkInfo.right * scale, linkInfo.bottom * scale  , linkInfo.pageUrl);
													allLinks.add(mTempLinkInfo);
													canvas.drawLine(linkInfo.left * scale, linkInfo.bottom* scale, linkInfo.right * scale, linkInfo.bottom* scale, p);

												}
												
											}
										
										}
									}else if(linkInfo.isUrl()){
										if(linkInfo.pageUrl.startsWith("http") &&linkInfo.pageUrl.contains("Box")){
											if (Box_Color!=null)
												p.setColor(Color.parseColor(Box_Color));
											
											canvas.drawLine(linkInfo.left * scale,linkInfo.top * scale, linkInfo.left*scale, linkInfo.bottom*scale, p);
											canvas.drawLine(linkInfo.right * scale,linkInfo.top * scale, linkInfo.right*scale, linkInfo.bottom*scale, p);
											canvas.drawLine(linkInfo.left * scale,linkInfo.top * scale, linkInfo.right*scale, linkInfo.top*scale, p);
											canvas.drawLine(linkInfo.left * scale,linkInfo.bottom * scale, linkInfo.right*scale, linkInfo.bottom*scale, p);
											
										}
										// This is a separate if, so an http url containing both
										// Box and Line gets both an outline and an underline.
										if(linkInfo.pageUrl.startsWith("http") && linkInfo.pageUrl.contains("Line")){
											if (Highlight_Color!=null)
											p.setColor(Color.parseColor(Highlight_Color));
											mTempLinkInfo = new LinkInfo(  linkInfo.left * scale, linkInfo.top * scale,  linkInfo.right * scale, linkInfo.bottom * scale  , linkInfo.pageUrl);
											allLinks.add(mTempLinkInfo);
											canvas.drawLine(linkInfo.left * scale, linkInfo.bottom* scale, linkInfo.right * scale, linkInfo.bottom* scale, p);
										}
									}
								}//for loop ends
							}
				
					
				}

				}			
			};

			addView(mSearchView);
		}
		// Pool of web views used for the page's html links, made once for the view
		for(int i=linkList.size();i<6;i++){
			link=new Links();
			WebView webView=link.getWebview();
	    	// A WebView is made only if the Links entry has none. Each one is added as a hidden
	    	// child with JavaScript on and a transparent background, so the page shows through
	    	// empty areas.
	    	if(webView==null){
	    		webView=new WebView(mContext);
	    		webView.getSettings().setJavaScriptEnabled(true);
	    		webView.setBackgroundColor(Color.TRANSPARENT);
	    		webView.setVisibility(View.GONE);
	    		
	    		
	    		webView.setHorizontalScrollBarEnabled(false);
	    		webView.setVerticalScrollBarEnabled(false);
	    		
	    		// The client defers to the default, which with a client set lets navigations load
	    		// inside the WebView itself.
	    		webView.setWebViewClient(new WebViewClient() {  
   			        @Override
   			         public boolean shouldOverrideUrlLoading(WebView view, String url) {
   			                   return super.shouldOverrideUrlLoading(view, url);
   			         }
   			});
	    		addView(webView);
	    	}
	    	link.setWebview(webView);
	    	linkList.add(link);
		
	}
		
		// Triggers a new measure and layout so onMeasure picks up the new mSize.
		requestLayout();
	}
	
	/**
	 * Boxes are in page units; the overlay scales them on its next draw, and null clears them.
	 */
	public void setSearchBoxes(RectF searchBoxes[]) {
		mSearchBoxes = searchBoxes;
		if (mSearchView != null)
			mSearchView.invalidate();
	}

	/**
	 * The flag is not stored; this only asks the overlay to redraw.
	 */
	public void setLinkHighlighting(boolean f) {
		if (mSearchView != null)
			mSearchView.invalidate();
	}

	/**
	 * Each dimension is mSize when unconstrained; otherwise it is the larger of mSize and the
	 * offered size, or just the offered size when isForDoubleZoom is set. For example, mSize.x
	 * 1280 with 1000 offered gives 1280, and mSize.x 600 with 1000 offered gives 1000.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ensure we always get actual size and not wrap_content
		CustomPDFViewerActivity.LOG.debug("pageView :: onMeasure :: 260"," View.MeasureSpec.getMode for width :: "+ View.MeasureSpec.getMode(widthMeasureSpec) + " View.MeasureSpec.getMode for Height :: "+ View.MeasureSpec.getMode(heightMeasureSpec) + ", width :: "+mSize.x+", height :: "+mSize.y);
		int width;
		switch (View.MeasureSpec.getMode(widthMeasureSpec)) {
			case MeasureSpec.UNSPECIFIED:
			    width = mSize.x;
			    break;
			default:
			    width = (mSize.x >= View.MeasureSpec.getSize(widthMeasureSpec) && !isForDoubleZoom ? mSize.x : View.MeasureSpec.getSize(widthMeasureSpec));
			    break;
		}
	
		int height;
		switch(View.MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.UNSPECIFIED:
				height = mSize.y;
			    break;
			default:
			    height = (mSize.y >= View.MeasureSpec.getSize(heightMeasureSpec) && !isForDoubleZoom ? mSize.y : MeasureSpec.getSize(heightMeasureSpec));
				break;
		}
		setMeasuredDimension(
			width,
			height
		);
		if (mBusyIndicator != null) {
			// Caps the indicator at half the parent's smaller side, which is 400 for 1280x800;
			// OR-ing AT_MOST with the size builds the same spec as makeMeasureSpec.
			int limit = Math.min(mParentSize.x, mParentSize.y) / 2;
			mBusyIndicator.measure(MeasureSpec.AT_MOST | limit,
					MeasureSpec.AT_MOST | limit);
		}
		CustomPDFViewerActivity.LOG.debug("PageView.....Exit onMeasure...");
	}
	
	


	/**
	 * Fills the page image and overlay to the view, places web views over the html links the
	 * overlay collected, keeps or drops the zoom patch and centres the busy indicator. Html
	 * placement needs onDraw to have run since the last layout.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int w = right - left;
		int h = bottom - top;
		if (mEntire != null)
			mEntire.layout(0, 0, w, h);
		if (mSearchView != null)
			mSearchView.layout(0, 0, w, h);
	
		// htmlLinks is empty until the overlay draws and is cleared below, so web views are placed
		// once per draw.
		if (htmlLinks != null && htmlLinks.size() > 0) {
			hideWebView();	
					for(int i=0;i<htmlLinks.size(); i++){
						String path = "";
						String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
						if(htmlLinks.get(i).pageUrl.startsWith("html")){
									// The i-th html link uses the i-th pooled entry, so more than
									// six html links would index past the pool.
									Links link=linkList.get(i);
								link.setUrl(htmlLinks.get(i).pageUrl);
									if(htmlLinks.get(i).pageUrl.startsWith("html://Html")){
										String index = htmlLinks.get(i).pageUrl.split("-")[1];
										path = extStorageDirectory +"/pdfReader/" + "539e8bcabda6ea2ab87455995661a384" + "/pdf/" + LazyListAdapter.pdfName +"/Html/" + index + "/Html.html";
										link.setPath(path);
									}else if(htmlLinks.get(i).pageUrl.startsWith("html://ScrollingText")){
										String index = htmlLinks.get(i).pageUrl.split("-")[1];
										path = extStorageDirectory +"/pdfReader/" + "539e8bcabda6ea2ab87455995661a384" + "/pdf/" + LazyListAdapter.pdfName +"/ScrollingText/" + index + "/ScrollingTextAndroid.html";
										link.setPath(path);
									}else if(htmlLinks.get(i).pageUrl.startsWith("html://ImageGallery")){
										String index = htmlLinks.get(i).pageUrl.split("-")[1];
										path = extStorageDirectory +"/pdfReader/" + "539e8bcabda6ea2ab87455995661a384" + "/pdf/" + LazyListAdapter.pdfName + "/ImageGallery/" + index + "/ImageGallery.html";
										link.setPath(path);
									}
									// A missing card is only logged; the file checks below then
									// hide the views.
									if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						            	CustomPDFViewerActivity.LOG.debug("No SDCARD");
            
									}
					
					 // Cases 0 to 5 do the same for each pool slot: load the file once per page,
					 // show the view and add the JavaScript bridge, or hide the view when the file
					 // is absent.
					 LinkInfo li = htmlLinks.get(i);
					   switch(i){
					      case 0:
							  if(link.getWebview()!=null){
								  	
								  	File file = new File(link.getPath());
								  	if(file.exists()){
									  	// Loads only on the first layout after setPage; later
									  	// layouts keep the loaded content and just move the view.
									  	if(!isReloaded)
									  	link.getWebview().loadUrl("file://"+link.getPath());
									  	
									  	link.getWebview().setVisibility(View.VISIBLE);
									  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) // older ones expose all its methods
									  		link.getWebview().addJavascriptInterface(new DemoJavaScriptInterface(link.getWebview()),"demo");
								  	}
								  	else{
								  		link.getWebview().setVisibility(View.GONE);
								  	}
									
								  // Positioned in view pixels taken from the overlay, so it
								  // follows the zoom after each draw.
								  link.getWebview().layout((int)(li.left), (int)(li.top), (int)(li.right), (int)(li.bottom));
							  }
							  
					          break;   
					      case 1:
							  if(link.getWebview()!=null){
								  	
								  	File file = new File(link.getPath());
								  	if(file.exists()){
									  	if(!isReloaded)
									  	link.getWebview().loadUrl("file://"+link.getPath());
									  	
									  	link.getWebview().setVisibility(View.VISIBLE);
									  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									  		link.getWebview().addJavascriptInterface(new DemoJavaScriptInterface(link.getWebview()),"demo");
								  	}
								  	else{
								  		link.getWebview().setVisibility(View.GONE);
								  	}
									
								  link.getWebview().layout((int)(li.left), (int)(li.top), (int)(li.right), (int)(li.bottom));
							  }
						           break;   
					      case 2: 
					    	  if(link.getWebview()!=null){
								  	
								  	File file = new File(link.getPath());
								  	if(file.exists()){
									  	if(!isReloaded)
									  	link.getWebview().loadUrl("file://"+link.getPath());
									  	
									  	link.getWebview().setVisibility(View.VISIBLE);
									  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									  		link.getWebview().addJavascriptInterface(new DemoJavaScriptInterface(link.getWebview()),"demo");
								  	}
								  	else{
								  		link.getWebview().setVisibility(View.GONE);
								  	}
									
								  link.getWebview().layout((int)(li.left), (int)(li.top), (int)(li.right), (int)(li.bottom));
							  }
					    	  break;
					      case 3:
					    	  if(link.getWebview()!=null){
								  	
								  	File file = new File(link.getPath());
								  	if(file.exists()){
									  	if(!isReloaded)
									  	link.getWebview().loadUrl("file://"+link.getPath());
									  	
									  	link.getWebview().setVisibility(View.VISIBLE);
									  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									  		link.getWebview().addJavascriptInterface(new DemoJavaScriptInterface(link.getWebview()),"demo");
								  	}
								  	else{
								  		link.getWebview().setVisibility(View.GONE);
								  	}
									
								  link.getWebview().layout((int)(li.left), (int)(li.top), (int)(li.right), (int)(li.bottom));
							  }
					    	  break;
					      case 4:
					    	  if(link.getWebview()!=null){
								  	
								  	File file = new File(link.getPath());
								  	if(file.exists()){
									  	if(!isReloaded)
									  	link.getWebview().loadUrl("file://"+link.getPath());
									  	
									  	link.getWebview().setVisibility(View.VISIBLE);
									  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									  		link.getWebview().addJavascriptInterface(new DemoJavaScriptInterface(link.getWebview()),"demo");
								  	}
								  	else{
								  		link.getWebview().setVisibility(View.GONE);
								  	}
									
								  link.getWebview().layout((int)(li.left), (int)(li.top), (int)(li.right), (int)(li.bottom));
							  }
					    	  break;
					      case 5:
					    	  if(link.getWebview()!=null){
								  	
								  	File file = new File(link.getPath());
								  	if(file.exists()){
									  	if(!isReloaded)
									  	link.getWebview().loadUrl("file://"+link.getPath());
									  	
									  	link.getWebview().setVisibility(View.VISIBLE);
									  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
									  		link.getWebview().addJavascriptInterface(new DemoJavaScriptInterface(link.getWebview()),"demo");
								  	}
								  	else{
								  		link.getWebview().setVisibility(View.GONE);
								  	}
									
								  link.getWebview().layout((int)(li.left), (int)(li.top), (int)(li.right), (int)(li.bottom));
							  }
					    	  break;
					      default:
					          break;
					   }
				}
			}
			// Marking the html as consumed keeps later layouts from reloading files until setPage
			// resets the flag.
			htmlLinks.clear();
			isReloaded=true;
	}

		// A patch is valid only for the view size it was rendered at.
		if (mPatchViewSize != null) {
			if (mPatchViewSize.x != w || mPatchViewSize.y != h) {
				// Zoomed since patch was created
				mPatchViewSize = null;
				mPatchArea = null;
				if (mPatch != null)
					mPatch.setImageBitmap(null);
			} else{
				// At the same size, the patch stays at its stored area.
				mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
			}
		}

		if (mBusyIndicator != null) {
			// Centres the indicator; for example, w 1280 and bw 100 give a left edge of 590.
			int bw = mBusyIndicator.getMeasuredWidth();
			int bh = mBusyIndicator.getMeasuredHeight();

			mBusyIndicator.layout((w - bw) / 2, (h - bh) / 2, (w + bw) / 2,
					(h + bh) / 2);
		}
	}

	/**
	 * Renders, in the background, a sharper patch for the part of the zoomed view that is visible
	 * in the parent, replacing any patch still in progress. It needs the mSize and core set by
	 * setPage.
	 */
	public void addHq() {
		// View bounds in parent coordinates; scrolling a zoomed page makes left and top negative.
		Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());	
		// If the viewArea's size matches the unzoomed size, there is no need
		// for an hq patch
		if (viewArea.width() != mSize.x || viewArea.height() != mSize.y) {
			Point patchViewSize = new Point(viewArea.width(), viewArea.height());
			// For example, a 2560x1600 view at (-300,-200) in a 1280x800 parent intersects to
			// (0,0,1280,800), which the offset turns into (300,200,1580,1000).
			Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);

			// Intersect and test that there is an intersection
			if (!patchArea.intersect(viewArea))
				return;
			// Offset patch area to be relative to the view top left
			patchArea.offset(-viewArea.left,-viewArea.top);
			// If being asked for the same area as last time then nothing to do
			if((mPatchArea != null && mPatchViewSize != null) && (patchArea.equals(mPatchArea) &&
					patchViewSize.equals(mPatchViewSize)))
						return;

			// Stop the drawing of previous patch if still going
			if (mDrawPatch != null) {
				mDrawPatch.cancel(true);
				mDrawPatch = null;
			}
			

			// Create and add the image view if not already done
			if (mPatch == null) 
			{
				// The patch view is created once and reused by later calls.
				mPatch = new OpaqueImageView(mContext);
				
				if(isInLandscapeMode(true) && !core.isPDFLandscapeMode()){
				
							// A spread patch can combine two bitmaps whose total width differs
							// from the area, so FIT_XY stretches the result to the patch.
							mPatch.setScaleType(ImageView.ScaleType.FIT_XY);
		
					
				}else{
					
					mPatch.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				
				addView(mPatch);
				// Newly added children draw on top, so the overlay and every web view are raised
				// above the patch.
				if (mSearchView != null)
					mSearchView.bringToFront();
				for(int i=0;i<linkList.size();i++)
				{
					WebView webView=linkList.get(i).getWebview();
				 webView.bringToFront();
				}
			}
			CustomPDFViewerActivity.LOG.debug("pageView :: addHq :: 346","patch width :: "+patchArea.width()+", patch height :: "+patchArea.height());
			Bitmap bm = null;
			Bitmap bm1 = null;
			if (!isInLandscapeMode(true) || core.isPDFLandscapeMode()) // a spread's patch makes its own bitmaps
			{
				// Other modes render into one bitmap sized to the patch area, made here on the UI
				// thread.
				bm = Bitmap.createBitmap(patchArea.width(), patchArea.height(),Bitmap.Config.ARGB_8888);		
			}
			
			// Captured for the task; pageNo-1 and pageNo are the left and right pages, as in
			// setPage.
			final int pageNo = mPageNumber*2;
			mDrawPatch = new AsyncTask<PatchInfo,Void,PatchInfo>() {
				protected PatchInfo doInBackground(PatchInfo... v) {
					// patchViewSize.x/2 splits the zoomed spread into the left and right pages,
					// and each page is drawn at half the view width.
					if(isInLandscapeMode(true) && !core.isPDFLandscapeMode()){
						CustomPDFViewerActivity.LOG.debug("v[0].patchArea.left = " + v[0].patchArea.left + "\t(v[0].patchViewSize.x/2) = "+(v[0].patchViewSize.x/2) + "\tv[0].patchArea.width() = "+v[0].patchArea.width());
						// The first spread and the final spread of an even count show a single
						// page, so the whole patch comes from page pageNo-1.
						if(mPageNumber == 0 || (getTotalPageCount() == pageNo && getTotalPageCount()%2 == 0))
						{
							// Single page shown
							v[0].bm = Bitmap.createBitmap(v[0].patchArea.width(),v[0].patchArea.height(),Bitmap.Config.ARGB_8888);
							
							drawPage(v[0].bm,(v[0].patchViewSize.x/2 ), v[0].patchViewSize.y,
									v[0].patchArea.left, v[0].patchArea.top,
									v[0].patchArea.width(),v[0].patchArea.height(),pageNo -1);
							v[0].bm1 = null;
						}else 
							if( (v[0].patchViewSize.x/2) > v[0].patchArea.width() && v[0].patchArea.left <= Math.abs((v[0].patchViewSize.x/2)-v[0].patchArea.width())){
							// Patch lies entirely on the left page
							v[0].bm = Bitmap.createBitmap(v[0].patchArea.width(),v[0].patchArea.height(),Bitmap.Config.ARGB_8888);
							
							// Left-only case: with half 1280, left 100 and width 1000, 1280 > 1000
							// and 100 <= 280, so only the left page renders.
							drawPage(v[0].bm,(v[0].patchViewSize.x/2), v[0].patchViewSize.y,
									v[0].patchArea.left, v[0].patchArea.top,
									v[0].patchArea.width(),v[0].patchArea.height(),pageNo -1);
							v[0].bm1 = null;
						}
						else if (v[0].patchArea.left >= (v[0].patchViewSize.x/2)) {
							// Patch lies entirely on the right page
							v[0].bm1 = Bitmap.createBitmap(v[0].patchArea.width(),v[0].patchArea.height(),Bitmap.Config.ARGB_8888);
							// The patch x is shifted back by half the view width, so left 1500
							// with half 1280 reads from x 220 of the right page.
							drawPage(v[0].bm1,(v[0].patchViewSize.x/2), v[0].patchViewSize.y,
									(v[0].patchArea.left)-(v[0].patchViewSize.x/2), v[0].patchArea.top,
									v[0].patchArea.width(),v[0].patchArea.height(),pageNo);
							v[0].bm = null;
						} else {
							// Patch spans both pages
							int temp_width =  v[0].patchViewSize.x - 2*v[0].patchArea.left;
							v[0].bm = Bitmap.createBitmap(temp_width,v[0].patchArea.height(),Bitmap.Config.ARGB_8888);
							v[0].bm1 = Bitmap.createBitmap(v[0].patchArea.width()+(v[0].patchArea.width()-temp_width),v[0].patchArea.height(),Bitmap.Config.ARGB_8888);
							drawPage(v[0].bm,v[0].patchViewSize.x, v[0].patchViewSize.y,
									2*v[0].patchArea.left, v[0].patchArea.top,
									temp_width,v[0].patchArea.height(),pageNo -1);
							
							drawPage(v[0].bm1, v[0].patchViewSize.x,
									v[0].patchViewSize.y, 0, v[0].patchArea.top,
									v[0].patchArea.width()+(v[0].patchArea.width()-temp_width),v[0].patchArea.height(),pageNo);
						}
					}else if(isInLandscapeMode(false)){
						
						// Single landscape page mode renders the patch from page pageNo-1.
						drawPage(v[0].bm,v[0].patchViewSize.x, v[0].patchViewSize.y,
								v[0].patchArea.left, v[0].patchArea.top,
								v[0].patchArea.width(),v[0].patchArea.height(),pageNo - 1);
					}
					else
					{
					// Outside the landscape modes the page index is -1, as in setPage.
					drawPage(v[0].bm,v[0].patchViewSize.x, v[0].patchViewSize.y,
							v[0].patchArea.left, v[0].patchArea.top,
							v[0].patchArea.width(),v[0].patchArea.height(),-1);
					}
					// Returns the same PatchInfo with its bitmaps filled.
					return v[0];
				}
				
				// Storing the size and area lets onLayout keep this patch until the zoom changes.
				protected void onPostExecute(PatchInfo v) {
					mPatchViewSize = v.patchViewSize;
					mPatchArea = v.patchArea;
					
					if(isInLandscapeMode(true) && !core.isPDFLandscapeMode()){
					// In spread mode a null side means the patch fell on one page only, so that
					// page's bitmap is shown alone.
					if(v.bm == null){
						mPatch.setImageBitmap(v.bm1);
					}else
					if(v.bm1 == null){
						mPatch.setImageBitmap(v.bm);
					}else{
							Bitmap bitmap = combineImages(v.bm, v.bm1,(mPatchViewSize.x - mPatchArea.left *2));
							mPatch.setImageBitmap(bitmap);
						}
					}else
					{
						mPatch.setImageBitmap(v.bm);
					}
					// Positions the patch over its area in view coordinates.
					mPatch.layout(mPatchArea.left, mPatchArea.top,mPatchArea.right, mPatchArea.bottom);
					invalidate();
				}
			};

			mDrawPatch.execute(new PatchInfo[] { new PatchInfo(bm, bm1,patchViewSize, patchArea) });
		}
	}

	/**
	 * Cancels any patch render and empties the patch view; the view itself stays as a child for
	 * reuse by addHq.
	 */
	public void removeHq() {
		// Stop the drawing of the patch if still going
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}

		// And get rid of it
		mPatchViewSize = null;
		mPatchArea = null;
		if (mPatch != null)
			mPatch.setImageBitmap(null);
	}

	public int getPage() {
		return mPageNumber;
	}

	/**
	 * Reports the view as fully opaque, which lets the framework skip drawing whatever lies behind
	 * it; the white background set in the constructor backs this.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}
	 /**
	  * Joins two bitmaps side by side into a new bitmap as wide as both and as tall as the first,
	  * or returns null if either is null. offset sets the second's x, with -1 meaning
	  * first.getWidth(); two 640-wide halves, for example, give 1280 with the second at 640.
	  */
	 public Bitmap combineImages(Bitmap first, Bitmap second, int offset) {
	        Bitmap cs = null; 
	        if(first!= null && second!= null)
	        {
	        int width = first.getWidth()+ second.getWidth();
	        int height = first.getHeight();

	        cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 

	    
	        Canvas comboImage = new Canvas(cs); 

	        comboImage.drawBitmap(first, 0f, 0f, null); 
	        // An offset of -1 places the second image right after the first
	        if(offset!= -1)
	        	comboImage.drawBitmap(second, offset , 0f, null); 
	        else
	        	comboImage.drawBitmap(second, first.getWidth(), 0f, null);

	        }
	        
	        return cs; 
	    } 

	/**
	 * Implemented by subclasses to render into bm, and called from the background tasks. Callers
	 * pass the full scaled page size, the patch origin within it, the patch size and a page index,
	 * which is -1 outside the landscape modes.
	 */
	protected abstract void drawPage(Bitmap bm, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight, final int pageNumber);

	/**
	 * Returns the core given to setCore, or null before it is called.
	 */
	public MuPDFCore getCore() {
		return core;
	}

	/**
	 * Must be called before setPage or addHq, since both read the core to pick the layout.
	 */
	public void setCore(MuPDFCore core) {
		this.core = core;
	}

}
