/*
 * An ArrayList that reports add(T), remove(Object) and clear to one registered observer. Other
 * mutators are inherited unchanged and notify nothing.
 */
package com.pririvik.app.ui.views;

import java.util.ArrayList;

public class ObservableList<T> extends ArrayList<T> {

    private DataObserver<T> dataObserver = null;

    /**
     * There is only one observer slot: registering replaces the previous observer, and null turns
     * notifications off.
     */
    public void registerDataObserver(DataObserver<T> dataObserver) {
        this.dataObserver = dataObserver;
    }

    @Override
    public boolean add(T object) {
        super.add(object);

        if (dataObserver != null) {
            dataObserver.onAdd(object);
        }

        return true;
    }

    @Override
    public boolean remove(Object object) {
        // Notifications fire only if an element was actually removed; when the last element goes,
        // onEmpty follows onRemoved.
        boolean changed = super.remove(object);

        if (changed && dataObserver != null) {
            dataObserver.onRemoved((T) object);

            if (this.size() <= 0) {
                dataObserver.onEmpty();
            }
        }

        return changed;
    }

    @Override
    public void clear() {
        // onEmpty fires on every clear, even when the list was already empty.
        super.clear();

        if (dataObserver != null) {
            dataObserver.onEmpty();
        }
    }

    public interface DataObserver<H> {
        void onAdd(H object);

        void onRemoved(H object);

        void onEmpty();
    }

}
