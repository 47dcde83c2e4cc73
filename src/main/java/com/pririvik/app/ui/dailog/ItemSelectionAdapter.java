/*
 * Feeds the option rows of ItemSelectionDialog into a RecyclerView. Each row is a single TextView
 * showing the item name, and tapping it passes that item to the dialog's OnItemClickListener. The
 * list is held by reference, not copied.
 */
package com.pririvik.app.ui.dailog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.ui.dailog.ItemSelectionDialog.OnItemClickListener;
import com.pririvik.app.ui.dailog.ItemSelectionDialog.Selectable;

import java.util.List;

class ItemSelectionAdapter extends RecyclerView.Adapter<ItemSelectionAdapter.ItemSelectionViewHolder> {

    private LayoutInflater inflater;
    private List<? extends Selectable> items;
    private OnItemClickListener onItemClickListener;

    ItemSelectionAdapter(Context context, List<? extends Selectable> items,
                         OnItemClickListener onItemClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ItemSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_selection_single_view, parent, false);
        return new ItemSelectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemSelectionViewHolder holder, int position) {

        // Each bind installs a fresh click listener with its own item. When a holder is recycled
        // for another position, this replaces the listener from its earlier position.
        final Selectable item = items.get(position);

        holder.text.setText(item.getItemName());
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener leaves rows inert instead of failing.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    class ItemSelectionViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        ItemSelectionViewHolder(View itemView) {
            super(itemView);
            // The root of the inflated layout must itself be a TextView, or this cast throws
            // ClassCastException.
            text = (TextView) itemView;
        }
    }
}
