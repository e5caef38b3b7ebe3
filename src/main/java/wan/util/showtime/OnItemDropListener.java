/*
 * Told once, when a drag ends in a release, with the first and last row.
 */
package wan.util.showtime;

public interface OnItemDropListener {
	void drop(int from, int to);
}
