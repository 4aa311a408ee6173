package philosophy.quotes.dubapps;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the feed screens: the RecyclerView R.id.recycler of the subclass's layout lists the rows
 * of the cursor handed to swapCursor, each with the item's title, date and summary. A row tap
 * opens the item and the row's context menu shares it, on a subclass that implements
 * ListenerContracts.ItemListener and ShareListener.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    // Group of the share item in a row's context menu; its item id is the row's position.
    private static final int SHARE_GROUP = 3;

    private final FeedAdapter adapter = new FeedAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.adapter);
    }

    /**
     * Shows the rows of the cursor, or none for null. The loader that made the cursor closes it.
     */
    public void swapCursor(Cursor cursor) {
        this.adapter.cursor = cursor;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == SHARE_GROUP) {
            this.adapter.cursor.moveToPosition(item.getItemId());
            ((ListenerContracts.ShareListener) this).shareItem(this.adapter.cursor, item.getItemId());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    final class FeedAdapter extends RecyclerView.Adapter<FeedRowHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            return this.cursor == null ? 0 : this.cursor.getCount();
        }

        @Override
        public FeedRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FeedRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_row, parent, false));
        }

        @Override
        public void onBindViewHolder(FeedRowHolder holder, int position) {
            this.cursor.moveToPosition(position);
            holder.title.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("title")));
            int pubdate = this.cursor.getColumnIndexOrThrow("pubdate");
            // A feed item without a date shows none.
            holder.date.setText(this.cursor.isNull(pubdate) ? "" : DateUtils.formatDateTime(AndromoRecyclerActivity.this,
                    this.cursor.getLong(pubdate), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
            // Feeds without a summary column show the description.
            int summary = this.cursor.getColumnIndex("summary");
            holder.summary.setText(this.cursor.getString(summary >= 0 ? summary : this.cursor.getColumnIndexOrThrow("description")));
        }
    }

    final class FeedRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView summary;

        FeedRowHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.date = (TextView) view.findViewById(R.id.date);
            this.summary = (TextView) view.findViewById(R.id.summary);
            if (AndromoRecyclerActivity.this instanceof ListenerContracts.ItemListener) {
                view.setOnClickListener(this);
            }
            if (AndromoRecyclerActivity.this instanceof ListenerContracts.ShareListener) {
                view.setOnCreateContextMenuListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while an update is pending,
            // which the listener takes as no item.
            int position = getAdapterPosition();
            adapter.cursor.moveToPosition(position);
            ((ListenerContracts.ItemListener) AndromoRecyclerActivity.this).openItem(adapter.cursor, position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(this.title.getText());
            menu.add(SHARE_GROUP, getAdapterPosition(), 0, R.string.feed_context_menu_share);
        }
    }
}
