/*
 * Loads a clothing item's image, lets the user edit it in one tool mode at a time, and saves the
 * result to external storage and the item table. The tools are rotate and crop, brush erase, tap
 * erase driven by an OutlineTask, freehand cut, and colour pick. onCreate reads the intent extras,
 * builds or loads the ClosetItem, and wires the paints, overlay drawable, touch listener and
 * buttons, then starts LoadBitmapTask, whose result goes through loadBitmap. Touches in the
 * current mode build up shared state (undoStack, cutPath, cropRect, pickPoint), which the overlay
 * drawable renders through the rotate, scale and translate fields. setMode then burns that state
 * into the bitmap or discards it, and save hands the bitmap to SaveTask, which writes it, posts
 * EventBus events and finishes the activity.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.ClosetUpApp;
import com.aldevel.app.yourcloset.model2.ItemAddStatusEvent;
import com.aldevel.app.yourcloset.event.ItemSavedEvent;
import com.aldevel.app.yourcloset.task.OutlineTask;
import com.aldevel.app.yourcloset.image.DisplayUtils;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.view.gesture.PanDetector;
import com.aldevel.app.yourcloset.view.gesture.RotationDetector;

import java.io.File;
import java.util.Stack;
import java.util.UUID;

/**
 * Implements OutlineTask.OutlineListener so that a tap-erase task reports back through
 * onOutlineStart, onOutline and onError, which toggle the loading state and push the resulting
 * outline as one undoable erase.
 */
public class AddEditItemActivity 
extends AppCompatActivity
implements OutlineTask.OutlineListener
{

	/**
	 * Bound to the edited bitmap by loadBitmap, so drawing on it in commitStrokes changes the
	 * bitmap's pixels directly.
	 */
	Canvas canvas = new Canvas();
	/**
	 * Single slot, filled in onCreate with the overlay drawable and wrapped in a LayerDrawable by
	 * loadBitmap.
	 */
	Drawable[] drawables = new Drawable[1];
	
	ImageView imageView;
	View loadingPanel;
	ImageView selectedColorView;
	
	View buttonTable;
	View mainControls;
	View sliderControls;
	View rotateControls;
	
	ImageButton tapEraseButton;
	ImageButton manualEraseButton;
	ImageButton cropButton;
	ImageButton cutButton;
	ImageButton rotateButton;
	
	/**
	 * Brush radius in bitmap pixels, not screen pixels, because circles are added after
	 * toImageSpace; set by the shared seek bar in MANUAL_ERASE and UNERASE.
	 */
	int eraseRadius = 50;
	/**
	 * Passed unchanged to each new OutlineTask as its threshold; the shared seek bar sets it while
	 * in TAP_ERASE.
	 */
	int tapEraseThreshold = 30;
	
	FirebaseAnalytics analytics;

	/**
	 * Not assigned in this class; SaveTask uses it for the insert or update, so it has to be set
	 * before a save runs.
	 */
	com.squareup.sqlbrite2.BriteDatabase database;
	
	/**
	 * True while an outline task runs; onTouch then returns false and the tool buttons ignore
	 * clicks, so no second edit starts mid-computation.
	 */
	boolean busy = false;
	/**
	 * Pending erase shapes in bitmap coordinates, one entry per brush stroke or tap outline. They
	 * are only painted over in the background colour until commitStrokes clears them out of the
	 * bitmap; undo pops the newest one.
	 */
	Stack<Path> undoStack = new Stack<Path>();
	/**
	 * Screen-space copies of undoStack, rebuilt by the overlay drawable whenever the view matrix
	 * changes.
	 */
	Stack<Path> transformedPaths = new Stack<Path>();
	
	// The last view matrix -- the transformed paths are only rebuilt if the old matrix does not match the current one
	Matrix lastMatrix = new Matrix();
	
	// Erase/restore brushes
	Paint fillPaint;
	/**
	 * CLEAR transfer mode, so anything drawn with this paint sets the covered bitmap pixels to
	 * fully transparent.
	 */
	Paint clearPaint;
	
	// Stroke for drawing paths
	Paint strokePaint;
	
	// Crop rectangle outline and its corner handles
	Paint cropPaint;
	Paint handlePaint;
	
	// Location of last touch -- used to connect consecutive erase circles
	float[] lastTouch;
	
	// The bitmap being edited
	Bitmap bitmap;
	Bitmap backupBitmap;
	
	/**
	 * Freehand outline in bitmap coordinates; on commit only the pixels inside it are kept, and it
	 * is reset whenever CUT_IMAGE is left.
	 */
	Path cutPath = new Path();
	
	/**
	 * Null until PICK_COLOR is first entered. setMode then centres it, and later visits reuse the
	 * last picked spot.
	 */
	Point pickPoint = null;
	int pickRadius = 50; // Radius of color picker circle (only used in PICK_COLOR mode)
	
	/**
	 * Either "ADD" or "EDIT" from the intent extras; it decides the dominant-colour seeding, the
	 * category prompt on save, and insert versus update in SaveTask.
	 */
	String action;
	ClosetItem item;

	/**
	 * Handle of the running OutlineTask, kept so a second tap is ignored while it runs and so
	 * setMode and onDestroy can cancel it.
	 */
	AsyncTask tapEraseTask;
	
	/**
	 * Reused by requestRedraw to drop redraw requests while one is still pending.
	 */
	RefreshTask refreshTask;
	/**
	 * Kept so save can tell a running save apart and not start a second one.
	 */
	SaveTask saveTask = null;
	
	// Modes
	static final int CROP_IMAGE = 1;
	static final int UNERASE = 2;
	static final int TAP_ERASE = 3;
	static final int MANUAL_ERASE = 4;
	static final int PICK_COLOR = 5;
	static final int CUT_IMAGE = 6;
	
	// Current mode -- defaults to 0 (plain edit screen)
	int mode = 0;
	
	// Area selected for cropping, in screen coordinates
	RectF cropRect = new RectF();
	
	// Drag mode
	// 0 = top left, 1 = top right, 2 = bottom right, 3 = bottom left, -1=none
	int dragHandle = -1;
	
	// Size of selection handles
	int handleSize = 10;
	
	/**
	 * Degrees, applied about the bitmap centre before scaling; the drawable, getImageBounds and
	 * toImageSpace each rebuild the same rotate, scale, translate matrix and must stay in step.
	 */
	float rotation = 0;
	
	/**
	 * Uniform scale about the bitmap centre, clamped to 0.1 to 10 by pinch gestures.
	 */
	float scale = 1.0f;
	float translateX = 0;
	float translateY = 0;
	
	/**
	 * When true, onTouch only feeds the gesture detectors, so pans move the image and pinches
	 * scale it in any mode. Every mode change turns it off again.
	 */
	boolean zoomEnabled = false;
	
	/**
	 * Toolbar titles keyed by mode value, including 0 for the plain edit screen.
	 */
	SparseArray<String> titles = new SparseArray<String>();

	SeekBar seekBar;
	
	RotationDetector rotationDetector;
	ScaleGestureDetector scaleDetector;
	PanDetector panDetector;
	
	/**
	 * Picks the color at the specified point and sets the color
	 * @param x x coordinate in bitmap space
	 * @param y y coordinate in bitmap space
	 */
	private void pickColorAt(int x, int y)
	{
		// pickPoint must already exist (setMode creates it before the first call). The point is
		// stored even when it falls outside the bitmap, so the marker follows the finger. The
		// colour is only read in bounds, because getPixel would reject it; on a 400x300 bitmap,
		// (410, 20) moves the marker but keeps the old colour.
		pickPoint.x = x;
		pickPoint.y = y;
		
		if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight())
		{
			// getPixel returns a packed ARGB int, which SaveTask later writes as the caption of a
			// new item.
			item.primaryColor = bitmap.getPixel(pickPoint.x, pickPoint.y);
			
			selectedColorView.setBackgroundColor(item.primaryColor);
			selectedColorView.invalidate();
		}
	}
	
	/**
	 * Makes toLoad the edited bitmap: rebinds the drawing canvas, resets the view so the bitmap
	 * fills the available area, installs the overlay and redraws. It is called once after decoding
	 * and again after each applied crop.
	 */
	private void loadBitmap(Bitmap toLoad)
	{
		bitmap = toLoad;
		
		// Without this rebind, commitStrokes would keep drawing into the previous bitmap, which
		// the crop path recycles right after this call.
		canvas.setBitmap(bitmap);
		
		fitToScreen(false);

		LayerDrawable ld = new LayerDrawable(drawables);
		imageView.setImageDrawable(ld);

		if ("ADD".equals(action))
		{
			// For new items the colour is seeded from the image; since applying a crop also comes
			// through here, it is re-seeded from the cropped image and replaces any colour picked
			// earlier.
			item.primaryColor = ImageUtils.getDominantColor(bitmap);
			selectedColorView.setBackgroundColor(item.primaryColor);
			selectedColorView.invalidate();
		}
		
		requestRedraw();
	}
	
	/**
	 * Synchronized with the other mode and redraw methods; it sets the busy flag that blocks
	 * touches and tool buttons, and shows the loading panel while busy is true.
	 */
	private synchronized void setLoading(boolean loading)
	{
		busy = loading;
		
		if (busy)
		{
			loadingPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			loadingPanel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Resets the rotation and scales the bitmap to fit the available size
	 * @param margins true if margins are desired, otherwise fills as much of available size as possible
	 */
	private void fitToScreen(boolean margins)
	{
		// Get the available size
		Point availableSize = getAvailableSize();
		
		// The smaller of the two ratios makes the whole bitmap fit. For 1080x1500 available and a
		// 2000x1000 bitmap, min(0.54, 1.5) gives 0.54, or 0.459 with the 0.85 margin.
		scale = Math.min((availableSize.x * 1.0f) / bitmap.getWidth(), (availableSize.y * 1.0f)  / bitmap.getHeight());
		float margin = margins ? 0.85f : 1.0f;
		scale = scale * margin;
		
		// The rotation is reset because the fit below is computed for an unrotated bitmap.
		rotation = 0;
		
		// Maps the bitmap rectangle through the centre scale to see where it lands, then picks the
		// translation that centres it. In the example above, the rect becomes
		// (460,230)-(1540,770), the offsets are 0 and 480, and translateX=-460 and translateY=250
		// put it at (0,480).
		RectF mappedSize = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Matrix mapper = new Matrix();
		mapper.setScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		mapper.mapRect(mappedSize);
		
		float xoffset = (availableSize.x - (mappedSize.right - mappedSize.left)) / 2.0f;
		float yoffset = (availableSize.y - (mappedSize.bottom - mappedSize.top)) / 2.0f;
		
		translateX = xoffset + (-1.0f * mappedSize.left);
		translateY = yoffset + (-1.0f * mappedSize.top);
	}
	
	/**
	 * Burns pending edits into the bitmap: every queued erase path is cleared to transparency, and
	 * then a non-empty cut path masks away everything outside it. Afterwards undo can no longer
	 * bring those areas back.
	 */
	private void commitStrokes()
	{
		// Draw over all paths in the undo stack (so they're permanently removed)
		while (undoStack.size() > 0)
		{
			// Popping empties the stack as it goes; the order does not matter because CLEAR gives
			// the same result for overlapping shapes.
			Path p = undoStack.pop();
			canvas.drawPath(p, clearPaint);
		}

		// The screen cache mirrored the now-empty stack, and refreshing the menu hides the undo
		// item.
		transformedPaths.clear();
		invalidateOptionsMenu();
		
		// If there is a cut-path, cut out the selected content
		if (!cutPath.isEmpty())
		{
			// DST_IN keeps the bitmap's pixels only where the mask has alpha, scaled by that
			// alpha. The mask is transparent except for the cut path, which is filled with
			// fillPaint, so the kept area is as opaque as the item's background colour.
			Paint fb = new Paint();
			fb.setColor(Color.WHITE);
			fb.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			Bitmap selected = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas cv = new Canvas(selected);
			cv.drawARGB(0, 0, 0, 0);

			// Filling an open path closes each contour implicitly, so the freehand outline does
			// not need to end at its start point.
			cv.drawPath(cutPath, fillPaint);

			canvas.drawBitmap(selected, 0, 0, fb);

			// The full-size mask is recycled right away because it is as large as the edited
			// bitmap.
			selected.recycle();
			
			// Cleared so that a later commit does not apply the same cut again.
			cutPath.reset();
		}
	}
	
	/**
	 * Saves the item to disk and the database
	 */
	private synchronized void save()
	{
		// Commits first, so any remaining paths or cut are already in the pixels that SaveTask
		// writes.
		commitStrokes();
		
		// A new item cannot be saved without a category. The picker returns under request code 0,
		// and onActivityResult calls save again once a valid id comes back.
		if ("ADD".equals(action) && item.categoryId == -1)
		{
			Toast.makeText(this, R.string.toast_message_select_category_for_item,
					Toast.LENGTH_SHORT).show();

			// Prompt for a new category ID
			Intent it = new Intent(AddEditItemActivity.this, EditItemCategoryActivity.class);
			it.putExtra("action", "select");
			startActivityForResult(it, 0);
		}
		else if (saveTask != null && saveTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			// A save is already running, so this only repeats the toast instead of starting a
			// second task.
			Toast.makeText(this, R.string.toast_message_saving_item,
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, R.string.toast_message_saving_item,
				Toast.LENGTH_LONG).show();

			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "save_item");
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			// The request holds the same Bitmap object that this activity edits, which is why
			// onDestroy does not recycle it while the save runs.
			SaveRequest save = new SaveRequest(bitmap, item, action);
			saveTask = new SaveTask();
			saveTask.execute(save);
		}
	}
	
	/**
	 * Switches to the given mode, applying or discarding the changes of the current one
	 */
	final synchronized void setMode(int toMode, boolean applyChanges)
	{
		// No-op until a bitmap is loaded; the setMode(0, false) call at the end of onCreate runs
		// before LoadBitmapTask finishes, so it changes nothing.
		if (bitmap != null)
		{
			// Each mode change returns touch handling from pan and zoom to the tool of the new
			// mode.
			zoomEnabled = false;

			// If tap-erase was stopped without completing, reset the UI
			if (mode == TAP_ERASE && tapEraseTask != null && tapEraseTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				// Cancelling means the outline result never arrives to clear the loading state, so
				// it is cleared here.
				tapEraseTask.cancel(true);
				setLoading(false);
			}

			// Commit all the strokes to the bitmap
			if (applyChanges)
			{
				// The branches below test the mode being left, not toMode; mode only changes
				// further down.
				if (mode == CROP_IMAGE)
				{
					// Adjust the bounds to the raw bitmap bounds
					RectF adjCropRect = new RectF(cropRect);

					// Rotate the bitmap to match rotation, and create a copy to crop
					Matrix m = new Matrix();
					// Renders a rotated and scaled copy at its on-screen size, so the screen-space
					// crop rectangle can be mapped into it by undoing only the translation.
					m.postRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
					m.postScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

					Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

					// Reverse transformations on adjusted crop rectangle
					// Adjust the bounds to the raw bitmap bounds
					Point availableSize = getAvailableSize();
					
					// Assumes the copy sits centred in the available area, which is how
					// fitToScreen places it; rotation and pinch scaling both work about the bitmap
					// centre and keep it there. With 1080x1500 available and a 900x1200 copy, the
					// offsets are 90 and 150, so a crop edge at screen x=100 becomes x=10 in the
					// copy.
					RectF rotImageRect = new RectF(0, 0, rotated.getWidth(), rotated.getHeight());
					float xoffset = (availableSize.x - (rotImageRect.right - rotImageRect.left)) / 2.0f;
					float yoffset = (availableSize.y - (rotImageRect.bottom - rotImageRect.top)) / 2.0f;

					float tx = -1.0f * rotImageRect.left + xoffset;
					float ty = -1.0f * rotImageRect.top + yoffset;

					Matrix translateMatrix = new Matrix();
					translateMatrix.setTranslate(tx, ty);

					// Reverse translate adjusted crop rect
					Matrix im = new Matrix();
					// Inverting a pure translation just subtracts the centring offsets from the
					// rectangle.
					translateMatrix.invert(im);

					// note: scaling is not needed since the rotated bitmap is already scaled
					im.mapRect(adjCropRect);

					RectF croppedAdjCropRect = new RectF(adjCropRect);
					// Clamped to the copy's bounds, since createBitmap rejects a region that
					// reaches outside the source.
					croppedAdjCropRect.left = croppedAdjCropRect.left < 0 ? 0 : croppedAdjCropRect.left;
					croppedAdjCropRect.top = croppedAdjCropRect.top < 0 ? 0 : croppedAdjCropRect.top;
					croppedAdjCropRect.right = croppedAdjCropRect.right > rotated.getWidth() ? rotated.getWidth() : croppedAdjCropRect.right;
					croppedAdjCropRect.bottom = croppedAdjCropRect.bottom > rotated.getHeight() ? rotated.getHeight() : croppedAdjCropRect.bottom;

					// Use the crop bounds to crop the bitmap
					Bitmap cropped = Bitmap.createBitmap(rotated,
							(int)croppedAdjCropRect.left, (int)croppedAdjCropRect.top, (int)croppedAdjCropRect.width(), (int)croppedAdjCropRect.height());

					// Recycle the rotated bitmap if it is different from the cropped bitmap
					if (cropped != rotated)
					{
						rotated.recycle();
					}
					
					// Caps both sides at 2048 with the smaller ratio. A 3000x1500 crop gives
					// min(0.683, 1.365), so it becomes 2048x1024. A crop 2040 px wide has a ratio
					// of 1.0039, which is not above 1.01, so it goes through the else branch and
					// is scaled up to 2048.
					float maxWidth = 1024 * 2, maxHeight = 1024 * 2;
					float wscale = maxWidth / cropped.getWidth(), hscale = maxHeight / cropped.getHeight();
					
					// Skips scaling only when both ratios exceed 1.01, meaning each side is at
					// least about 1% under the cap.
					if (wscale > 1.01 && hscale > 1.01)
					{
						// Do not scale bitmap, it is small enough already
					}
					else
					{
						float bscale = Math.min(wscale, hscale);
						
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(cropped, (int)(cropped.getWidth() * bscale), (int)(cropped.getHeight() * bscale), false);

						if (scaledBitmap != cropped) { cropped.recycle(); }
						
						cropped = scaledBitmap;
					}

					// Convert to ARGB
					Bitmap argb = cropped.copy(Bitmap.Config.ARGB_8888, true);

					// Reload the screen, resetting zoom and scale
					Bitmap oldBitmap = bitmap;
					// Assigned before loadBitmap, which refits the view with rotation 0 because
					// the rotation is now part of the pixels.
					this.bitmap = argb;
					loadBitmap(bitmap);

					// Recycle the old bitmap
					if (bitmap != oldBitmap)
					{
						// Recycled only after the canvas has been moved to the new bitmap.
						oldBitmap.recycle();
					}
					
					// Reset the draw canvas to match the related canvas size
					canvas.setBitmap(bitmap);
				}
				else
				{
					// Every other mode applies its pending paths and cut path through the same
					// commit.
					commitStrokes();
				}
			}
			else
			{
				// If cancelled
				if (mode == CROP_IMAGE)
				{
					// Cancelling a crop only resets the view; the bitmap was never changed.
					fitToScreen(false);
				}
				else
				{
					// Discards pending erases without touching the pixels; a pending cut is
					// cleared just below.
					undoStack.clear();
					transformedPaths.clear();
				}
			}

			// This runs after either branch, so an applied cut has already been used and a
			// cancelled one is dropped.
			if (mode == CUT_IMAGE)
			{
				cutPath.reset();
			}

			// Entering crop mode fits the image with a 15% margin so the corner handles stay
			// reachable, and starts the crop rectangle at the full image bounds.
			if (toMode == CROP_IMAGE)
			{
				fitToScreen(true);
				cropRect = getImageBounds();
			}
			else if (toMode == PICK_COLOR)
			{
				// PICK_COLOR is only entered from selectedColorView's click handler, which is only
				// wired for ADD, so the colour view pickColorAt uses is set here.
				if (pickPoint == null)
				{
					pickPoint = new Point(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				}

				pickColorAt(pickPoint.x, pickPoint.y);
			}

			// Set before the seek bar update, because setProgress fires onProgressChanged, which
			// routes the value by mode and writes the same value back into the matching field.
			mode = toMode;

			if (mode == MANUAL_ERASE)
			{
				seekBar.setProgress(eraseRadius);
			}
			else if (mode == TAP_ERASE)
			{
				seekBar.setProgress(tapEraseThreshold);
			}

			// Title lookup uses the same keys that onCreate stored.
			setTitle(titles.get(toMode));

			// Reset the overlay image matching the current settings
			requestRedraw();

			// Crop shows the rotate controls and both erase modes show the slider. Cut hides the
			// main controls but keeps their space (INVISIBLE), and every other mode shows the main
			// controls.
			switch (mode)
			{
				case CROP_IMAGE:
					mainControls.setVisibility(View.GONE);
					sliderControls.setVisibility(View.GONE);
					rotateControls.setVisibility(View.VISIBLE);
					break;
				case TAP_ERASE:
				case MANUAL_ERASE:
					mainControls.setVisibility(View.GONE);
					sliderControls.setVisibility(View.VISIBLE);
					rotateControls.setVisibility(View.GONE);
					break;
				case CUT_IMAGE:
					mainControls.setVisibility(View.INVISIBLE);
					sliderControls.setVisibility(View.GONE);
					rotateControls.setVisibility(View.GONE);
					break;
				default:
					mainControls.setVisibility(View.VISIBLE);
					sliderControls.setVisibility(View.GONE);
					rotateControls.setVisibility(View.GONE);
					break;
			}
			
			buttonTable.invalidate();
			invalidateOptionsMenu();
		}
	}
	
	@Override
	public final void onOutline(Path p)
	{
		// The finally block clears the loading state even if pushing the outline or redrawing
		// throws.
		try
		{
			undoStack.push(p);
			requestRedraw();
			invalidateOptionsMenu();
		}
		finally
		{
			setLoading(false);
		}
	}
	
	final boolean isNearHandle(float x, float y, float[] point)
	{
		// Squared distances avoid a square root; the threshold radius is handleSize*10, so with
		// handleSize at 6 px it is 60 px and the squared limit is 3600.
		float dist = (point[0] - x) * (point[0] - x) + (point[1] - y) * (point[1] - y);
		
		return dist < (handleSize * handleSize) * 10 * 10;
	}
	
	/**
	 * Gets the size available to the image on screen
	 * @return the available width and height in pixels
	 */
	final Point getAvailableSize()
	{
		Point p = new Point();
		getWindowManager().getDefaultDisplay().getSize(p);

		// The size available to the bitmap is the size of the screen minus the size of the action bar and the bottom bar
		int barHeight = 0;
		
		// Subtracts the theme's action bar height when it resolves, plus a fixed 100dp footer; the
		// width stays the full display width.
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    barHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		
		// For a 1080x1920 display with a 112 px bar and a 200 px footer, this gives 1080x1608.
		int footerHeight = DisplayUtils.dpToPx(100);
		
		p.y = p.y - barHeight - footerHeight;
		
		return p;
	}
	
	/**
	 * Gets the rectangle of the bitmap given the current scale and rotation
	 * @return the bitmap bounds in screen coordinates
	 */
	final RectF getImageBounds()
	{
		// Uses the same matrix as the overlay drawable. mapRect returns the axis-aligned box
		// around the result, so a 100x100 bitmap at 45 degrees and scale 1 gives a box about 141
		// px square.
		RectF imageRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Matrix rotatedMatrix = new Matrix();
		rotatedMatrix.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		rotatedMatrix.postScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		rotatedMatrix.postTranslate(translateX, translateY);
		// The returned box also serves as the initial crop rectangle, in screen pixels.
		rotatedMatrix.mapRect(imageRect);
		
		return imageRect;
	}
	
	/**
	 * Task that loads the edit item in the background
	 *
	 */
	private final class LoadBitmapTask extends AsyncTask<String, Integer, Bitmap>
	{
		@Override
		protected final Bitmap doInBackground(String... params)
		{
			// The location is a path relative to the app's external files directory, and decoding
			// runs off the UI thread.
			String imageLocation = params[0];

			File f = new File(getExternalFilesDir(null), imageLocation);

			return ImageUtils.decodeRotatedFile(f);
		}
		
		@Override
		protected final void onPostExecute(Bitmap toLoad)
		{
			if (toLoad != null)
			{
				// Marks the bitmap as able to hold alpha, so erased and cut areas show as
				// transparent; if decoding fails, bitmap stays null and setMode keeps ignoring
				// calls.
				toLoad.setHasAlpha(true);
				
				loadBitmap(toLoad);
			}
		}
	}
	
	private final class RefreshTask extends AsyncTask<Object, Void, Object>
	{

		@Override
		protected final Object doInBackground(Object... params)
		{
			// Does nothing in the background; the task exists so that onPostExecute invalidates on
			// the UI thread, and its RUNNING status lets requestRedraw merge requests.
			return true;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraw the image view on the UI thread
			if (imageView != null)
			{
				// The drawable reads the current fields when it draws, so this single invalidate
				// shows every change made since the redraw was requested.
				imageView.invalidate();
			}
		}
	}
	
	@Override
	public final void onOutlineStart()
	{
		// Show the processing message
		setLoading(true);
	}
	
	@Override
	public final void onError()
	{
		setLoading(false);
	}
	
	/**
	 * Schedules a redraw of the image view
	 */
	final synchronized void requestRedraw()
	{
		// AsyncTask stays RUNNING until onPostExecute returns, so requests made before then are
		// dropped; the pending invalidate still draws the latest state.
		if (refreshTask == null || refreshTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			refreshTask = new RefreshTask();
			refreshTask.execute();
		}
	}
	
	/**
	 * Saves the item once a category was selected, applies a chosen background color
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			// If the extra is missing, the default is -1, so no save starts and the user stays in
			// the editor.
			item.categoryId = data.getIntExtra("category_id", -1);
			
			if (item.categoryId != -1)
			{
				save();
			}
		}

		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			// Request code 1 is the background colour picker started from the options menu;
			// parseColor turns its text into a packed colour.
			String hex = (String)data.getExtras().get("background_color");
			
			if (hex != null)
			{
				int c = Color.parseColor(hex);
				
				// A result of 0 leaves the background unchanged.
				if (c != 0)
				{
					imageView.setBackgroundColor(c);
					item.backgroundColor = c;
					
					// fillPaint also paints the pending erases and fills the cut mask, so both
					// follow the new background colour.
					fillPaint.setColor(c);
					
					requestRedraw();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// In a tool mode, Back cancels that tool's changes instead of leaving the screen.
		if (mode == 0)
		{
			super.onBackPressed();
		}
		else
		{
			setMode(0, false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_item);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		analytics = FirebaseAnalytics.getInstance(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white);

		((ClosetUpApp) getApplication()).getClosetUpComponent().inject(this);

		// Keys are the mode values, which setMode uses to look up the toolbar title.
		titles.put(0, getString(R.string.title_activity_edit_item));
		titles.put(CROP_IMAGE, getString(R.string.title_activity_rotate_crop));
		titles.put(UNERASE, getString(R.string.title_activity_unerase));
		titles.put(MANUAL_ERASE, getString(R.string.title_activity_manual_erase));
		titles.put(TAP_ERASE, getString(R.string.title_activity_tap_erase));
		titles.put(PICK_COLOR, getString(R.string.title_activity_pick_color));
		titles.put(CUT_IMAGE, getString(R.string.title_activity_cut));
		
		// Initialize from extras
		Intent it = getIntent();
		
		// The extras must carry "action"; "image_location" names the file that LoadBitmapTask
		// decodes.
		action = it.getExtras().getString("action");
		String imageLocation = it.getExtras().getString("image_location");
		int itemId = it.getIntExtra("item_id", -1);
		
		// Only EDIT with a real id loads the stored item; any other case builds a new one with no
		// category and a fresh UUID.
		if ("EDIT".equals(action) && itemId != -1)
		{
			item = ClosetItem.getItemById(getContentResolver(), itemId);
			
			// Fix missing background color
			if (item.backgroundColor == 0) { item.backgroundColor = Color.WHITE;  }
		}
		else
		{
			item = new ClosetItem(-1, null, imageLocation, null, 0, -1);
			item.categoryId = -1;
			// The random UUID is stored in the uuid column when SaveTask inserts the item.
			item.uuid = UUID.randomUUID().toString();
		}
		
		seekBar = (SeekBar)findViewById(R.id.seek_bar);
		seekBar.setProgress(eraseRadius);
		
		if (seekBar != null)
		{
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
		        	// Slider changes are dropped while busy. The brush modes share eraseRadius and
		        	// TAP_ERASE sets the threshold; all other modes ignore the slider.
		        	if (!busy)
		        	{
		        		switch (mode)
						{
		        			case MANUAL_ERASE:
		        				eraseRadius = progress;
		        				break;
		        			case UNERASE:
		        				eraseRadius = progress;
		        				break;
		        			case TAP_ERASE:
		        				tapEraseThreshold = progress;
		        				break;
		        			case CROP_IMAGE:
		        				break;
		        			case PICK_COLOR:
		        				break;
		        			case CUT_IMAGE:
		        				break;
		        			default:
		        				break;
						}
		        	}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) 
				{
					
				}
			
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) 
				{
					
				}
	        });
		}
		
		loadingPanel = findViewById(R.id.loadingPanel);
		imageView = (ImageView)findViewById(R.id.image_view);
		
		// Draws the whole editor view on each invalidate: the bitmap through the view matrix, then
		// the crop frame, pending erases, cut outline and pick marker.
		drawables[0] = new Drawable()
		{
			@Override
			public final void draw(Canvas canvas)
			{
				// Build a matrix based on the scale, rotate and move it to the screen
				Matrix rotatedMatrix = new Matrix();
				// The drawable is only installed by loadBitmap, after bitmap has been set.
				rotatedMatrix.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				rotatedMatrix.postScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				rotatedMatrix.postTranslate(translateX, translateY);
				
				// Draw the image
				if (bitmap != null)
				{
					// Transform the image based on the current matrix
					// The matrix is the "thisImage" to "screenCanvas" affine transform
					canvas.drawBitmap(bitmap, rotatedMatrix, null);
				}
				
				// Draw the selection area
				if (mode == CROP_IMAGE)
				{
					RectF imageRect = new RectF(cropRect);

					canvas.drawRect(imageRect, cropPaint);
					// Handle circles have a radius of four stroke widths, 12dp with the 3dp
					// handleSize.
					canvas.drawCircle(imageRect.left, imageRect.top, cropPaint.getStrokeWidth() * 4.0f, handlePaint);
					canvas.drawCircle(imageRect.left, imageRect.bottom, cropPaint.getStrokeWidth() * 4.0f, handlePaint);
					canvas.drawCircle(imageRect.right, imageRect.top, cropPaint.getStrokeWidth() * 4.0f, handlePaint);
					canvas.drawCircle(imageRect.right, imageRect.bottom, cropPaint.getStrokeWidth() * 4.0f, handlePaint);
				}

				// Draw the undo strokes 
				// Drop the last transformed path, it may still be growing
				if (transformedPaths.size() > 0)
				{
					transformedPaths.pop();
				}
				
				// Clear the transformed paths whenever the matrix changes
				if (!rotatedMatrix.equals(lastMatrix))
				{
					transformedPaths.clear();
				}
				
				// transformedPaths serves as a cache of the undoStack paths mapped to screen space, index
				// for index. Only the paths beyond the cached ones are transformed and appended,
				// so an unchanged matrix costs one transform per new path instead of one per
				// stored path.
				int startIdx = transformedPaths.size();

				for (int idx = startIdx; idx < undoStack.size(); idx++)
				{
					Path p = new Path();
					Path undoPath = undoStack.get(idx);
					undoPath.transform(rotatedMatrix, p);
					transformedPaths.push(p);
				}
				
				for (Path p : transformedPaths)
				{
					// Pending erases are painted in the background colour so they look erased
					// before commitStrokes makes them transparent.
					canvas.drawPath(p, fillPaint);
				}
				
				Path p = new Path();
				cutPath.transform(rotatedMatrix, p);
				// The cut path is transformed again on each draw and stroked with the dashed white
				// paint.
				canvas.drawPath(p, strokePaint);
				
				if (mode == PICK_COLOR)
				{
					if (pickPoint != null)
					{
						float[] pickOnScreen = { pickPoint.x, pickPoint.y };
						rotatedMatrix.mapPoints(pickOnScreen);
						// pickRadius is in screen pixels, so the marker keeps its size at any
						// zoom.
						canvas.drawCircle(pickOnScreen[0], pickOnScreen[1], pickRadius, strokePaint);
					}
				}

				// Kept for the matrix comparison in the next draw, which decides whether the
				// screen-path cache is still valid.
				lastMatrix = rotatedMatrix;
			}

			@Override
			public final void setAlpha(int alpha) {}

			@Override
			public final void setColorFilter(ColorFilter cf) {}

			@Override
			public final int getOpacity() { return PixelFormat.UNKNOWN; }
		};
		
		imageView.setOnTouchListener(new View.OnTouchListener() 
		{
			private synchronized boolean eraseStroke(MotionEvent event)
			{
				// Each finger-down starts a new path, and moves are merged into it, so one undo
				// removes a whole stroke.
				boolean consumed = false;
				
				float[] point = { event.getX(), event.getY() };
				float[] imagePoint = toImageSpace(point);
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Coordinates and radius are in bitmap space, so the brush looks smaller on
					// screen when zoomed out: at scale 0.5 a radius of 50 is 25 screen px.
					Path p = new Path();
					p.addCircle(imagePoint[0], imagePoint[1], eraseRadius, Path.Direction.CW);
					
					undoStack.push(p);
					
					requestRedraw();
					
					lastTouch = imagePoint;
					
					consumed = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Each move adds a circle at the new point plus a rectangle twice the radius
					// tall, joining it to the previous point, so fast strokes leave no gaps.
					Path p = new Path();
					p.addCircle(imagePoint[0], imagePoint[1], eraseRadius, Path.Direction.CW);
					
					float[] start = lastTouch;
					float[] end = imagePoint;
					float distance = (float)Math.sqrt(Math.pow(end[1] - start[1], 2) + Math.pow(end[0] - start[0], 2));
					float halfHeight = (float)eraseRadius;
					
					// The rectangle is built horizontally from the last point and then rotated.
					// From (100,100) to (130,140) with radius 50, it is (100,50)-(150,150),
					// rotated by atan2(40,30), about 53.1 degrees, around (100,100).
					RectF segment = new RectF(lastTouch[0], lastTouch[1] - halfHeight, lastTouch[0] + distance, lastTouch[1] + halfHeight);

					Path segmentPath = new Path();
					Matrix lineMatrix = new Matrix();
					
					// atan2 covers all four quadrants, so strokes in any direction come out right.
					double angle = Math.toDegrees(Math.atan2(end[1] - start[1], end[0] - start[0]));
					
					segmentPath.addRect(segment, Path.Direction.CW);
					lineMatrix.setRotate((float)angle, lastTouch[0], lastTouch[1]);
					segmentPath.transform(lineMatrix);
					
					p.addPath(segmentPath);
					
					// The top path is the one pushed by this stroke's ACTION_DOWN.
					Path lastPath = undoStack.peek();
					if (lastPath != null) { lastPath.addPath(p); }
					
					lastTouch = imagePoint;

					requestRedraw();
					
					consumed = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Refreshes the menu once the stroke ends, so the undo item appears.
					invalidateOptionsMenu();
					
					consumed = true;
				}
				
				return consumed;
			}
			
			private float[] toImageSpace(float[] points)
			{
				// Inverts the display matrix to map screen touches into bitmap pixels. The array
				// is changed in place and returned.
				Matrix screenToImage = new Matrix();
				Matrix m = new Matrix();
				m.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				m.postScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				m.postTranslate(translateX, translateY);
				m.invert(screenToImage);
				
				// For a bitmap scaled by 0.5 about its centre with no rotation or translation, a
				// touch at the centre maps back to the centre, and other points move twice as far
				// from it.
				screenToImage.mapPoints(points);
				
				return points;
			}
			
			@Override
			public final boolean onTouch(View v, MotionEvent event)
			{
				// Touches count as consumed by default; branches that do not handle an action set
				// this to false.
				boolean consumed = true;
				
				// Ignore all touches while busy
				if (busy)
				{
					consumed = false;
				}
				else
				{
					// Process multi-touch
					rotationDetector.onTouchEvent(event);
					// The detectors get every touch, so rotate and pinch work in crop mode and pan
					// and zoom work once zoom is enabled.
					scaleDetector.onTouchEvent(event);
					panDetector.onTouchEvent(event);
					
					// With zoom enabled, gestures only move or scale the view and no tool reacts.
					if (!zoomEnabled)
					{
						switch (mode)
						{
						case CROP_IMAGE:
							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								float[] point = new float[] { event.getX(), event.getY() };
								
								// Corners are tested in order top-left, top-right, bottom-left,
								// bottom-right, and the first match wins when the circles overlap
								// on a small rectangle.
								if (isNearHandle(cropRect.left, cropRect.top, point))
								{
									dragHandle = 0;
								}
								else if (isNearHandle(cropRect.right, cropRect.top, point))
								{
									dragHandle = 1;
								}
								else if (isNearHandle(cropRect.left, cropRect.bottom, point))
								{
									dragHandle = 3;
								}
								else if (isNearHandle(cropRect.right, cropRect.bottom, point))
								{
									dragHandle = 2;
								}
								else
								{
									dragHandle = -1;
								}
							}
							else if (event.getAction() == MotionEvent.ACTION_MOVE)
							{
								float[] point = new float[] { event.getX(), event.getY() };
								
								if (dragHandle == 0)
								{
									// Top left
									if (cropRect.right - point[0] > handleSize * 50 && cropRect.bottom - point[1] > handleSize * 50)
									{
										cropRect.left = point[0];
										cropRect.top = point[1];
									}
								}
								else if (dragHandle == 1)
								{
									// Top right
									if (point[0] - cropRect.left > handleSize * 50 && cropRect.bottom - point[1] > handleSize * 50)
									{
										cropRect.right = point[0];
										cropRect.top = point[1];
									}
								}
								else if (dragHandle == 2)
								{
									// Bottom right
									if (point[0] - cropRect.left > handleSize * 50 && point[1] - cropRect.top > handleSize * 50)
									{
										cropRect.right = point[0];
										cropRect.bottom = point[1];
									}
								}
								else if (dragHandle == 3)
								{
									// Bottom left
									if (cropRect.right - point[0] > handleSize * 50 && point[1] - cropRect.top > handleSize * 50)
									{
										cropRect.left = point[0];
										cropRect.bottom = point[1];
									}
								}

								requestRedraw();
							}
							else if (event.getAction() == MotionEvent.ACTION_UP)
							{
								// Releasing ends the drag, so later moves leave the rectangle
								// alone until a new press lands on a handle.
								dragHandle = -1;

								requestRedraw();
							}
							else
							{
								consumed = false;
							}
							break;
						case MANUAL_ERASE:
							consumed = eraseStroke(event);
							break;
						case TAP_ERASE:
							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								float[] imagePoint = { event.getX(), event.getY() };
								// Tap erase reacts only to finger-down. Points outside the bitmap
								// are ignored but still counted as consumed.
								imagePoint = toImageSpace(imagePoint);

								// If point is out of the image bounds -- ignore touch
								if (imagePoint[0] < 0 || imagePoint[1] < 0 || imagePoint[0] >= bitmap.getWidth() || imagePoint[1] >= bitmap.getHeight())
								{
									// Ignore touch
								}
								else
								{
									// Only one outline computation runs at a time; taps during a
									// run are dropped.
									if (tapEraseTask == null || tapEraseTask.getStatus() != AsyncTask.Status.RUNNING)
									{
										// execute returns the task itself, which is stored for the
										// status check and for cancelling.
										tapEraseTask = new OutlineTask(bitmap, tapEraseThreshold, AddEditItemActivity.this).execute(imagePoint);
									}
								}
							}
							else
							{
								consumed = false;
							}
							
							break;
						case CUT_IMAGE:
							float[] imagePoint = { event.getX(), event.getY() };
							imagePoint = toImageSpace(imagePoint);

							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{	
								// Each new press discards the previous outline, so only the last
								// one drawn is applied.
								cutPath.reset();
								cutPath.moveTo(imagePoint[0], imagePoint[1]);

								requestRedraw();
							}
							else if (event.getAction() == MotionEvent.ACTION_MOVE)
							{
								// Moves append straight segments in bitmap coordinates, so the
								// outline stays fixed to the image when the view changes.
								cutPath.lineTo(imagePoint[0], imagePoint[1]);
								
								requestRedraw();
							}
							else if (event.getAction() == MotionEvent.ACTION_UP)
							{
								
							}
							else
							{
								consumed = false;
							}
							break;
						case PICK_COLOR:
							imagePoint = new float[] { event.getX(), event.getY() };
							imagePoint = toImageSpace(imagePoint);

							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								// Both press and drag re-pick, so the colour follows the finger.
								pickColorAt((int)imagePoint[0], (int)imagePoint[1]);
								requestRedraw();
							}
							else if (event.getAction() == MotionEvent.ACTION_MOVE)
							{
								pickColorAt((int)imagePoint[0], (int)imagePoint[1]);
								requestRedraw();
							}
							else if (event.getAction() == MotionEvent.ACTION_UP)
							{

							}
							else
							{
								consumed = false;
							}

							break;
						case 0:
							// Ignore touches in normal mode
							consumed = false;
							break;
						default:
							consumed = false;
							break;
						}
					}
				}

                return consumed;
            }
        });
		
		buttonTable = findViewById(R.id.button_table);
		
		mainControls = findViewById(R.id.main_controls);
		sliderControls = findViewById(R.id.slider_controls);
		rotateControls = findViewById(R.id.rotate_controls);
		
		tapEraseButton = (ImageButton)findViewById(R.id.tap_erase);
		
		if (tapEraseButton != null)
		{
			tapEraseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					// Tools open only from the plain edit screen and not while busy; entering
					// passes applyChanges=false because mode 0 has nothing pending.
					if (!busy && mode == 0)
					{
						setMode(AddEditItemActivity.TAP_ERASE, false);

						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_edit");
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "tap_erase_started");
						analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				}
			});
		}
		
		manualEraseButton = (ImageButton)findViewById(R.id.manual_edit);
		
		if (manualEraseButton != null)
		{
			manualEraseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					if (!busy && mode == 0)
					{
						setMode(AddEditItemActivity.MANUAL_ERASE, false);

						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_edit");
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "manual_erase_started");
						analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				}
			});
		}
		
		cropButton = (ImageButton)findViewById(R.id.crop_image);
		
		if (cropButton != null)
		{
			cropButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					if (!busy && mode == 0)
					{
						setMode(AddEditItemActivity.CROP_IMAGE, false);

						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_edit");
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rectangular_crop_started");
						analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				}
			});
		}
		
		cutButton = (ImageButton)findViewById(R.id.cut_image);
		
		if (cutButton != null)
		{
			cutButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					if (!busy && mode == 0)
					{
						setMode(AddEditItemActivity.CUT_IMAGE, false);

						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_edit");
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "freestyle_crop_started");
						analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					}
				}
			});
		}
		
		rotateButton = (ImageButton)findViewById(R.id.rotate_image);

		if (rotateButton != null)
		{
			rotateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					if (mode == AddEditItemActivity.CROP_IMAGE)
					{
						// Rotates a quarter turn, then rescales so the rotated bounds fit with a
						// 15% margin. For a 1200x800 box in 1080x1608, min(0.9, 2.01)*0.85 is
						// 0.765, which multiplies into scale.
						rotation -= 90.0f;

						RectF imageBounds = getImageBounds();

						Point availableSize = getAvailableSize();

						// The ratio is relative to the current on-screen size, which is why it
						// multiplies scale instead of replacing it.
						float abs_scale = Math.min((availableSize.x * 1.0f) / imageBounds.width(), (availableSize.y * 1.0f)  / imageBounds.height());
						float margin = 0.85f;

						scale = scale * (abs_scale * margin);

						// The crop rectangle is reset to the new image bounds, dropping any edge
						// the user had dragged.
						cropRect = getImageBounds();
						requestRedraw();
					}
				}
			});
		}

		// Pick color button
		if ("ADD".equals(action))
		{
			// The colour picker view is only shown and wired for new items, so colours cannot be
			// picked while editing an existing item.
			selectedColorView = (ImageView) findViewById(R.id.selected_catalog_color);
			selectedColorView.setBackgroundColor(item.primaryColor);
			selectedColorView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					if (mode == 0)
					{
						setMode(PICK_COLOR, false);
					}
				}
			});
			selectedColorView.setVisibility(View.VISIBLE);
		}
		
		fillPaint = new Paint();
		// Starts at the item's background colour; onActivityResult updates it when a new
		// background is chosen.
		fillPaint.setColor(item.backgroundColor);
		fillPaint.setStyle(Paint.Style.FILL);

		clearPaint = new Paint();
		clearPaint.setColor(0);
		// The colour value does not matter here, since CLEAR writes transparency whatever the
		// source.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		clearPaint.setStyle(Paint.Style.FILL);
		
		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStrokeWidth(DisplayUtils.dpToPx(4));
		strokePaint.setStyle(Paint.Style.STROKE);
		// Dashes of 10 px drawn and 20 px skipped, used for the cut outline and the pick marker.
		strokePaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));

		imageView.setBackgroundColor(item.backgroundColor);

		// Replaces the field default with 3dp in pixels; the crop stroke, handle hit radius and
		// minimum crop size all scale from it.
		handleSize = DisplayUtils.dpToPx(3);
		
		cropPaint = new Paint();
		cropPaint.setColor(Color.BLACK);
		cropPaint.setStrokeWidth(handleSize);
		cropPaint.setStyle(Paint.Style.STROKE);
		
		handlePaint = new Paint(cropPaint);
		// Copies the crop paint so the handle circles share its colour and width but are filled.
		handlePaint.setStyle(Paint.Style.FILL);
		
		// Each handler checks mode and zoomEnabled itself; the detectors only report the gestures.
		rotationDetector = new RotationDetector(new RotateHandler());
		scaleDetector = new ScaleGestureDetector(this, new ScaleHandler());
		panDetector = new PanDetector(new PanHandler());
		
		(new LoadBitmapTask()).execute(imageLocation);
		
		// bitmap is still null here, so this call returns at once; mode stays 0 from its field
		// default.
		setMode(0, false);

		// Converted once to screen pixels, because the marker is drawn in screen space.
		pickRadius = DisplayUtils.dpToPx(15);

		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "start_item_edit");
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_add_edit_item, menu);

		MenuItem saveItem = menu.findItem(R.id.action_save);
		MenuItem applyItem = menu.findItem(R.id.action_apply);
		MenuItem undoItem = menu.findItem(R.id.action_undo);
		MenuItem changeBgItem = menu.findItem(R.id.action_change_background_color);
		MenuItem zoomItem = menu.findItem(R.id.action_zoom);
		MenuItem alignCenterItem = menu.findItem(R.id.action_align_center);
		
		// Save and background change show only on the plain edit screen; tool modes show Apply
		// instead.
		saveItem.setVisible(mode == 0);
		applyItem.setVisible(mode != 0);
		changeBgItem.setVisible(mode == 0);
		// Shown while erases are pending; callers that change undoStack call invalidateOptionsMenu
		// so this is re-evaluated.
		undoItem.setVisible(undoStack.size() > 0);
		
		zoomItem.setIcon(zoomEnabled ? R.drawable.ic_open_with_red_24dp : R.drawable.ic_open_with_gray_24dp);

		if (mode != 0)
		{
			// In a tool mode the home button shows a close icon and cancels through onBackPressed;
			// on the edit screen it shows a back arrow.
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white);
		}
		else
		{
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops any running outline computation so it does not keep working on this activity's
		// bitmap.
		if (tapEraseTask != null) { tapEraseTask.cancel(true); }
		
		// A running save still compresses the bitmap, so it is left to the garbage collector then.
		if (bitmap != null && (saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING))
		{
			bitmap.recycle();
			bitmap = null;
		}
		
		if (backupBitmap != null) 
		{
			backupBitmap.recycle();
			backupBitmap = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			onBackPressed();
		}
		else if (id == R.id.action_change_background_color)
		{
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "change_item_background");
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_edit_item");
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			Intent it = new Intent(getBaseContext(), BackgroundColorActivity.class);
			// Request code 1 is routed to the background colour branch of onActivityResult.
			it.putExtra("item_color", 0);
			startActivityForResult(it, 1);
		}
		else if (id == R.id.action_save)
		{
			save();
		}
		else if (id == R.id.action_apply)
		{
			// Modes without a case here, such as UNERASE, log an empty item id.
			String itemId = "";

			switch (mode)
			{
				case PICK_COLOR:
					itemId = "select_item_color_applied";
					break;

				case CUT_IMAGE:
					itemId = "freestyle_crop_applied";
					break;

				case CROP_IMAGE:
					itemId = "rectangular_crop_applied";
					break;

				case MANUAL_ERASE:
					itemId = "manual_erase_applied";
					break;

				case TAP_ERASE:
					itemId = "tap_erase_applied";
					break;
			}

			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_edit");
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
			analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			// Applies the current tool's changes and returns to the plain edit screen.
			setMode(0, true);
		}
		else if (id == R.id.action_zoom)
		{
			// The menu refresh swaps the zoom icon between its red and gray versions.
			zoomEnabled = !zoomEnabled;
			invalidateOptionsMenu();

			handled = super.onOptionsItemSelected(item);
		}
		else if (id == R.id.action_align_center)
		{
			// Recentres the view, using the crop-mode margin only while cropping.
			fitToScreen(mode == CROP_IMAGE);
			requestRedraw();

			handled = super.onOptionsItemSelected(item);
		}
		else if (id == R.id.action_undo)
		{
			if (undoStack.size() > 0)
			{
				// Drops the newest stroke or tap outline; pixels already committed are not
				// affected.
				undoStack.pop();
			}

			invalidateOptionsMenu();
			requestRedraw();
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private final class SaveRequest
	{
		/**
		 * A plain holder; all three fields are set once here and read by saveItem.
		 */
		public SaveRequest(Bitmap bitmap, ClosetItem item, String action)
		{
			this.bitmap = bitmap;
			this.item = item;
			this.action = action;
		}
		
		Bitmap bitmap;
		ClosetItem item;
		String action;
	}
	
	private final class SaveTask extends AsyncTask<SaveRequest, Void, Boolean>
	{
		private SaveTask()
		{
			
		}
		
		private Boolean saveItem(SaveRequest... params)
		{
			ClosetItem item = params[0].item;
			String action = params[0].action;
			
			try
			{
				// Writes the bitmap to the item's image location and then creates the thumbnail
				// from that file, so the two steps must run in this order.
				ImageUtils.saveBitmapAsWebp(getBaseContext(), params[0].bitmap, item.imageLocation);
				
				item.thumbnailLocation = ImageUtils.createThumbnail(getBaseContext(), item.imageLocation);
				
				switch (action)
				{
					case "ADD":
						ContentValues cv = new ContentValues(10);
						// The primary colour is stored as its decimal ARGB int, so opaque white
						// becomes "-1".
						cv.put("caption", "" + item.primaryColor);
						cv.put("thumbnail_location", item.thumbnailLocation);
						cv.put("image_location", item.imageLocation);
						cv.put("background_color", item.backgroundColor);
						cv.put("category_id", item.categoryId);
						cv.put("uuid", item.uuid);
						
						database.insert("item", cv);
						break;
					case "EDIT":
						cv = new ContentValues(7);
						cv.put("thumbnail_location", item.thumbnailLocation);
						cv.put("image_location", item.imageLocation);
						cv.put("background_color", item.backgroundColor);
						
						// Edits only update the file locations and background colour; primaryColor
						// and the category are not written for existing items.
						database.update("item", cv, "_id=?", item.id + "");
						break;
				}
				
			}
			catch (Exception e)
			{
				// Any failure during file writes or the database call ends in false, which
				// onPostExecute turns into an error toast.
				return false;
			}
			
			return true;
		}

		@Override
		protected Boolean doInBackground(SaveRequest... params)
		{
			// Save the item
			return saveItem(params);
		}
		
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (result)
			{
				if ("ADD".equals(action))
				{
					// This reads the activity's action field, not the one in the request; for ADD
					// it posts a sticky ItemAddStatusEvent(1) before the saved event.
					org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ItemAddStatusEvent(1));
				}

				org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ItemSavedEvent());

				// Closes the editor once the item is stored.
				finish();
			}
			else
			{
				Toast.makeText(getBaseContext(), R.string.toast_message_unknown_saving_error, Toast.LENGTH_LONG)
						.show();
			}
		}
		
		@Override
		protected final void onPreExecute()
		{
			if ("ADD".equals(action))
			{
				// For ADD, a sticky ItemAddStatusEvent(0) is posted before the background work
				// starts.
				org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ItemAddStatusEvent(0));
			}
		}
	}
	
	private final class RotateHandler implements RotationDetector.RotationListener
	{
		@Override
		public final void onRotate(RotationDetector detector)
		{
			float angle = detector.getAngle();

			switch (mode)
			{
				case CROP_IMAGE:
					// Only crop mode reacts to rotation; the angle is subtracted, so the image
					// turns opposite to the detector's reported direction.
					rotation -= angle;
					
					requestRedraw();
					break;
				case UNERASE:
					break;
				case MANUAL_ERASE:
					break;
				case PICK_COLOR:
					break;
				case CUT_IMAGE:
					break;
				case 0:
					break;
				default:
					break;
			}
		}
	};
	
	private final class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public final boolean onScale(ScaleGestureDetector detector)
		{
			float scaleFactor = detector.getScaleFactor();
			
			boolean enable = false;
			
			switch (mode)
			{
				case CROP_IMAGE:
					enable = true;
					break;
				default:
					// Outside crop mode, pinching only scales the view once zoom is enabled from
					// the menu.
					enable = zoomEnabled;
					break;
			}
			
			if (enable)
			{
				// Factors multiply into the running scale, then are clamped to 0.1 to 10, so
				// repeated pinches cannot collapse or overflow the view.
				scale = scale * scaleFactor;
				
				// Clamp the scale size of bitmap
				scale = Math.max(0.1f, Math.min(scale, 10));
				
				requestRedraw();
			}
			
			// Returning true tells the detector the change was used, so the next factor is
			// measured from here.
			return true;
		}
	};
	
	private final class PanHandler implements PanDetector.PanListener
	{
		@Override
		public final void onPan(PanDetector detector)
		{
			float[] diff = detector.getDelta();
			
			if (zoomEnabled)
			{
				// Pan deltas are in screen pixels and added straight to the translation, which is
				// applied last in the view matrix.
				translateX += diff[0];
				translateY += diff[1];
			
				requestRedraw();
			}
		}
	};
}
