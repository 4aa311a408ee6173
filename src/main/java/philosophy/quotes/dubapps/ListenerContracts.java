package philosophy.quotes.dubapps;

import android.database.Cursor;

/**
 * What a list screen does with its rows. AndromoRecyclerActivity calls these on a subclass that
 * implements them, with the cursor moved to the row's position; a position below 0 means no item.
 */
public final class ListenerContracts {

    public interface ItemListener {
        void openItem(Cursor cursor, int position);
    }

    public interface ShareListener {
        void shareItem(Cursor cursor, int position);
    }
}
