// Stand-in for DragSortAdapter (com.makeramen): a RecyclerView adapter whose rows, once a holder starts a drag, follow the finger and are reordered through move(); onDrop ends the drag.
package com.makeramen.dragsortadapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final ItemTouchHelper itemTouchHelper;
    private long draggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            // Drags start only from ViewHolder.startDrag, which the rows call on their long press.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (move(from, to)) {
                    notifyItemMoved(from, to);
                    return true;
                }
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // Runs once the dragged row has settled after the finger is lifted.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (draggingId != RecyclerView.NO_ID) {
                    onDrop();
                    draggingId = RecyclerView.NO_ID;
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * The position of the row with this id, as the adapter holds it now.
     */
    public abstract int getPositionForId(long id);

    /**
     * Moves the row at from to to; returns whether it moved.
     */
    public abstract boolean move(int from, int to);

    /**
     * Called when a drag ends; getDraggingId still names the dragged row.
     */
    public void onDrop() {
    }

    public long getDraggingId() {
        return draggingId;
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        private final DragSortAdapter<?> adapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        /**
         * Starts dragging this row; the touch that is going on moves it.
         */
        public void startDrag() {
            adapter.draggingId = adapter.getItemId(getAdapterPosition());
            adapter.itemTouchHelper.startDrag(this);
        }
    }
}
