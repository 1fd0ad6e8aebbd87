package com.syvivo.expense.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.syvivo.expense.R;
import com.syvivo.expense.util.ui.DisplayMetricsWrapper;
import com.syvivo.expense.util.ui.WelcomWizardUiUtils;

public class SplashView extends View {
	
	private static final String TAG = "SyviVo Expense: SplashView";
	
	private Paint paint;
	
	private float width;
	
	private float height;
	
	private float density;
	
	private float copyrightY;
	
	private final String copyright;
	
	private float centerX;
	
	private int borderWidth;
	
	/**
	 * This is a magic number used solely for tuning purposes. The idea is that the graphics served
	 * for top swoosh and folder logo have free (transparent) space above and below their related information.
	 * The thing is that it generally looks better if small overlap between such free spaces. This property
	 * holds distance in pixels which should be <code>subtracted</code> from the y position of the folder logo.
	 * You probably should decrease this value for larger screen densities.
	 */
	private static final int LOGO_SWOOSH_VS_LOGO_FOLDER_POSSIBLE_OVERLAP = 30;
	
	private int logoFolderX;
	
	/**
	 * borderWidth sets the folder's left margin in portrait to twice that value.
	 */
	public SplashView(Context context, int borderWidth) {
		super(context);
		this.borderWidth = borderWidth;
		
		copyright = context.getString(R.string.copyright);
		logoFolderX = borderWidth * 2;
		
		setFocusable(false);
		
		copyrightBlockHeight = copyrightTextSize = WelcomWizardUiUtils.getCopyrightTextSize(context);
		paint = WelcomWizardUiUtils.getPaint(copyrightTextSize);
		DisplayMetrics metrics = DisplayMetricsWrapper.getDisplayMetrics(context);
		density = metrics.density;
		log("density = " + density);
	}
	
	private int copyrightTextSize;
	private int copyrightBlockHeight;
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Until onSizeChanged has run, width and height are 0.
		centerX = width * 0.5f;
		copyrightY = height - copyrightBlockHeight;
		
		/*
		 * Top swoosh.
		 */
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Prohibit getting parameters scaled automatically for the target screen density.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_top_swoosh, options);
		// The swoosh width is the view width divided by density, e.g. 720 px at density 2.0 gives
		// 360.
		int dstWidth = Math.round(width / density);
		// This is integer division, so it truncates before rounding. It keeps the aspect ratio: a
		// 400x100 source at width 360 gives height 90.
		int dstHeight = Math.round(options.outHeight * dstWidth / options.outWidth);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
		int scaledHeight = scaled.getHeight();
		canvas.drawBitmap(scaled, 0, 0, paint);
		
		/*
		 * Logo folder.
		 */
		
		options = new BitmapFactory.Options();
		// Prohibit getting parameters scaled automatically for the target screen density.
		options.inScaled = false;
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_folder, options);
		if (width > height) {
			dstHeight = (int)(height / density - copyrightBlockHeight - scaledHeight + LOGO_SWOOSH_VS_LOGO_FOLDER_POSSIBLE_OVERLAP);
			dstWidth = Math.round(options.outWidth * dstHeight / options.outHeight);
			// dstWidth is multiplied back by density so the centring is done in screen pixels.
			logoFolderX = (int)((width - dstWidth * density) / 2.0f);
		} else {
			logoFolderX = borderWidth * 2;
			dstWidth = Math.round(((float)width - 2 * logoFolderX) / density);
			dstHeight = Math.round(options.outHeight * dstWidth / options.outWidth);
		}
		scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
		int logoFolderBitmapHeight = scaled.getHeight();
		float logoFolderY = scaledHeight - LOGO_SWOOSH_VS_LOGO_FOLDER_POSSIBLE_OVERLAP + (copyrightY - scaledHeight - logoFolderBitmapHeight + LOGO_SWOOSH_VS_LOGO_FOLDER_POSSIBLE_OVERLAP) / 2.0f;
		canvas.drawBitmap(scaled, logoFolderX, logoFolderY, paint);
		
		canvas.drawText(copyright, centerX, copyrightY, paint);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		log("onSizeChanged: entered with w = " + width + ", h = " + height + ", ow = " + oldWidth + ", oh = " + oldHeight);
		this.width = width;
		this.height = height;
	}

	private void log(String message) {
		Log.d(TAG, message);
	}
}
