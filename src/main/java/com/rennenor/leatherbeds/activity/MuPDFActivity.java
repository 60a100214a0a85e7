package com.rennenor.leatherbeds.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.LinkInfo;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageView;
import com.artifex.mupdf.PageView;
import com.rennenor.leatherbeds.R;

import java.util.Arrays;

/**
 * Shows a decrypted edition (the intent's data) page by page through PageView, two pages side by side when a
 * portrait magazine is read on a landscape screen. A link's URI is its address followed by the style PageView
 * draws it in: "Box" or "Line", '-' and a colour (RRGGBB), e.g. http://www.example.com/#Box-CC0000;
 * embed://www.youtube.com/watch?v=ID plays a YouTube video.
 */
public class MuPDFActivity extends Activity {
	public static String editionName;
	private static final String LINK_STYLE = "#?(Box|Line)-\\p{XDigit}+$";
	private MuPDFCore core;
	private ViewGroup container;
	private SeekBar pageSlider;
	private TextView pageNumber;
	private MuPDFPageView pageView;
	private boolean doublePage;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomPDFViewerActivity.LOG.debug("MuPDFActivity....Opening " + getIntent().getStringExtra("filePath"));
		try {
			core = new MuPDFCore(getIntent().getData().getPath());
		} catch (Exception e) {
			CustomPDFViewerActivity.LOG.error("MuPDFActivity....Cannot open the edition", e);
			Toast.makeText(this, R.string.open_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.buttons);
		((TextView) findViewById(R.id.docNameText)).setText(editionName);
		container = (ViewGroup) findViewById(R.id.container);
		pageNumber = (TextView) findViewById(R.id.pageNumber);
		pageSlider = (SeekBar) findViewById(R.id.pageSlider);
		pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				pageNumber.setText(label(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				showPage(seekBar.getProgress());
			}
		});
		// Pages are sized to the container, known once it is laid out
		container.post(new Runnable() {
			public void run() {
				doublePage = container.getWidth() >= container.getHeight() && !core.isPDFLandscapeMode()
						&& !"1".equals(getIntent().getStringExtra("isLandscape"));
				pageSlider.setMax(doublePage ? core.countPages() / 2 : core.countPages() - 1);
				int page = savedInstanceState == null ? 0 : savedInstanceState.getInt("page");
				showPage(doublePage ? (page + 1) / 2 : page);
			}
		});
	}

	// index is a spread in double page mode: spread n holds pages 2n-1 and 2n, spread 0 page 0 alone
	private int firstPage(int index) {
		return doublePage && index > 0 ? 2 * index - 1 : index;
	}

	private String label(int index) {
		int first = firstPage(index), last = doublePage ? Math.min(2 * index, core.countPages() - 1) : index;
		return (first + 1) + (last > first ? "-" + (last + 1) : "") + " / " + core.countPages();
	}

	private void showPage(int index) {
		container.removeAllViews();
		pageView = new MuPDFPageView(this, core, new Point(container.getWidth(), container.getHeight()), doublePage);
		pageView.setPage(index, core.getPageSize(firstPage(index)));
		pageView.setOnTouchListener(new View.OnTouchListener() {
			// A spread lists its links in view pixels; a single page lists only its Line links, so there the
			// tap is taken to page units and looked for among all the page's links (html ones are web views)
			public boolean onTouch(View v, MotionEvent event) {
				MuPDFPageView page = (MuPDFPageView) v;
				float scale = doublePage ? 1 : PageView.scaleValue;
				if (event.getAction() == MotionEvent.ACTION_UP && page.allLinks != null)
					for (LinkInfo link : doublePage ? page.allLinks : Arrays.asList(page.getUrlLinkInfo()))
						if (!link.pageUrl.startsWith("html") && link.contains(event.getX() / scale, event.getY() / scale)) {
							openLink(link.pageUrl);
							break;
						}
				return true;
			}
		});
		container.addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		pageSlider.setProgress(index);
		pageNumber.setText(label(index));
	}

	// html links are PageView's own web views; the others open here, without their style
	private void openLink(String pageUrl) {
		String url = pageUrl.replaceFirst(LINK_STYLE, "");
		Intent intent;
		if (url.startsWith("embed")) {
			intent = new Intent(this, YoutubeViewerActivity.class);
			intent.putExtra("url", "http" + url.substring("embed".length()));
		} else {
			intent = new Intent(url.startsWith("mailto") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(url));
		}
		CustomPDFViewerActivity.LOG.debug("MuPDFActivity....Opening link " + url);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			CustomPDFViewerActivity.LOG.error("MuPDFActivity....Nothing opens " + url, e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pageView != null)
			outState.putInt("page", firstPage(pageView.getPage()));
	}

	@Override
	protected void onDestroy() {
		if (core != null)
			core.onDestroy();
		super.onDestroy();
	}
}
