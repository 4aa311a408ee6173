package philosophy.quotes.dubapps;

/**
 * Told which photo of a grid was tapped. The position may be RecyclerView.NO_POSITION.
 */
public interface PhotoClickListener {
    void onItemClick(int position);
}
