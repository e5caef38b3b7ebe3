package wan.util.showtime;

/** Rows are never removed, so it has no method. */
public interface OnItemRemoveListener {
}
