/*
 * Draws the view's drawable cropped to a circle centred in the view, under an optional ring. The
 * constructor reads the border width, border colour, overlay flag and fill colour from the view's
 * styled attributes. onDraw turns whatever drawable is set into a bitmap and fills the inner
 * circle. It then paints the bitmap through a shader scaled to cover that circle and strokes the
 * border on top.
 */
package com.mellevex.e2wplay.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mellevex.e2wplay.R;

/**
 * An ImageView that shows its picture cropped to a circle, with an optional border and fill.
 */
public class CircleImageView extends ImageView {
	/**
	 * Border stroke in pixels; 0 draws no ring at all.
	 */
	private int mBorderWidth;
	/**
	 * When true the picture runs under the ring to its centre line; when false it stops at the
	 * ring's inner edge.
	 */
	private boolean mBorderOverlay;
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_e2wplay_civ_border_width, 0);
		mBorderOverlay = a.getBoolean(R.styleable.CircleImageView_e2wplay_civ_border_overlay, false);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_e2wplay_civ_border_color, Color.BLACK));
		mFillPaint.setColor(a.getColor(R.styleable.CircleImageView_e2wplay_civ_fill_color, Color.TRANSPARENT));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = toBitmap(getDrawable());
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// A stroke is centred on its path, so the ring's circle is inset by half the width to stay
		// inside the view. Example: a 100x80 view with a 4 px border gives centre (50, 40) and
		// radius 40 - 2 = 38. The picture then gets 36 without overlay and 38 with it.
		float radius = Math.min(cx, cy) - mBorderWidth / 2f;
		float imageRadius = mBorderOverlay ? radius : radius - mBorderWidth / 2f;
		canvas.drawCircle(cx, cy, imageRadius, mFillPaint);
		// When the border is as wide as the view, the radius is 0 or less and only the fill is
		// drawn.
		if (bitmap != null && imageRadius > 0) {
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// Taking the larger of the two scales makes the bitmap cover the whole circle,
			// cropping its longer side. Example: radius 36 and a 60x40 bitmap give max(72/60,
			// 72/40) = 1.8, so the bitmap becomes 108x72.
			float scale = Math.max(2 * imageRadius / bitmap.getWidth(), 2 * imageRadius / bitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			// Moves the scaled bitmap so that its centre sits on the circle's centre.
			matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
			shader.setLocalMatrix(matrix);
			mBitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, imageRadius, mBitmapPaint);
		}
		if (mBorderWidth > 0) {
			canvas.drawCircle(cx, cy, radius, mBorderPaint);
		}
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, so they are rendered at least 1x1, because
		// createBitmap refuses a zero size.
		int w = Math.max(drawable.getIntrinsicWidth(), 1), h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
