/*
 * ListView that lets the user drag a row by its grip. A touch that lands on the grip is taken from
 * the list. The row's picture is copied to a bitmap and drawn over the list, following the finger.
 * Each time the finger crosses onto another row the drag listener is told the step. On release the
 * drop listener gets the first and last row, and a cancel ends the drag with no drop. Both
 * listeners must be set before the first touch on a grip.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows are dragged by their grip and dropped on another row.
 */
public class ShowTimeDragListView extends ListView {

	OnItemDropListener dropListener;
	OnItemRemoveListener removeListener;
	OnItemDragListener dragListener;
	View dragView;
	Bitmap dragImage;
	/**
	 * dragTo is the row last reported to the drag listener. grabOffset is the finger's distance
	 * below the top of the row, so the picture keeps its place under the finger.
	 */
	int dragFrom, dragTo, dragY, grabOffset;

	public ShowTimeDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(OnItemDropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(OnItemRemoveListener listener) {
		removeListener = listener;
	}

	public void setDragListener(OnItemDragListener listener) {
		dragListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int position = pointToPosition(x, y);
			// A touch outside any row gives INVALID_POSITION, so no child is found and row is
			// null.
			View row = getChildAt(position - getFirstVisiblePosition());
			// The grip is at the row's left. The row's image follows the finger while the row is hidden.
			if (row != null && x < row.getLeft() + row.findViewById(R.id.ImageView01).getRight()) {
				// The picture is taken before onStartDrag, which may hide the row.
				dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
				row.draw(new Canvas(dragImage));
				dragView = row;
				dragFrom = dragTo = position;
				grabOffset = y - row.getTop();
				dragY = y;
				dragListener.onStartDrag(row);
				// Returning true sends the rest of the gesture to onTouchEvent instead of letting
				// the list scroll or click.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null) {
			return super.onTouchEvent(ev);
		}
		dragY = (int) ev.getY();
		int position = pointToPosition((int) ev.getX(), dragY);
		// Moves are reported one step at a time, from the last target to the new row. Points
		// between rows give INVALID_POSITION and are skipped.
		if (position != INVALID_POSITION && position != dragTo) {
			dragListener.drag(dragTo, position, this);
			dragTo = position;
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			View row = dragView;
			// The drag state is cleared before the listeners are called, so dispatchDraw stops
			// drawing the picture.
			dragView = null;
			dragImage = null;
			dragListener.onStopDrag(row);
			if (action == MotionEvent.ACTION_UP) {
				dropListener.drop(dragFrom, dragTo);
			}
		}
		// Redraws so the picture follows dragY.
		invalidate();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragImage != null) {
			// The picture is drawn after the rows, so it lies on top. It stays at x 0 and moves
			// only up and down.
			canvas.drawBitmap(dragImage, 0, dragY - grabOffset, null);
		}
	}
}
