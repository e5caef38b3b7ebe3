/*
 * Callbacks for a row drag: its start, each move to another row, its stop.
 */
package wan.util.showtime;

import android.view.View;
import android.widget.ListView;

public interface OnItemDragListener {
	void drag(int from, int to, ListView listView);
	void onStartDrag(View view);
	void onStopDrag(View view);
}
