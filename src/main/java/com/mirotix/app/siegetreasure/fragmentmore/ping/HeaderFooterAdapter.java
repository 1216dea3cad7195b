/*
 * Base RecyclerView adapter that can reserve a header slot before the items and a footer slot
 * after them. Subclasses supply the row layout and bindItem. onBindViewHolder, getItemCount and
 * getItemViewType shift positions past the header so that bindItem receives an index into items.
 * Subclasses call the OnItemClickListener themselves.
 */
package com.mirotix.app.siegetreasure.fragmentmore.ping;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<HeaderFooterAdapter.ItemViewHolder> {
    protected OnItemClickListener listener;
    protected List<T> items;
    /**
     * When both flags are false, adapter positions equal item indexes.
     */
    private boolean hasHeader = false, hasFooter = false;
    private View headerView, footerView;

    public HeaderFooterAdapter(List<T> items, Context context) {
        this.items = items;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Caches each child view by id so rebinding skips findViewById. A null result is not
         * cached and is looked up again next time.
         */
        private Map<Integer, View> views = new HashMap<>();

        public ItemViewHolder(View itemView){
            super(itemView);
        }

        public View getView(int viewId){
            View view = views.get(viewId);
            if (view == null){
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return view;
        }
    }

    public abstract int getLayoutId();
    protected abstract void bindItem(ItemViewHolder holder, int position);

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Keeps the caller's list reference and redraws every row; later changes to that list show
     * only after another notify.
     */
    public void setItems(List<T> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(HeaderFooterAdapter.ItemViewHolder holder, int position) {
        if (hasHeader && hasFooter){
            // With a header, position p is item p-1. With 3 items, position 0 is the header, 1 to
            // 3 are items 0 to 2, and 4 is the footer.
            if (position == 0 || position == items.size() + 1)
                return;
            else
                bindItem(holder, position - 1);
        }

        if (position != 0 && hasHeader && !hasFooter){
            bindItem(holder, position - 1);
        }

        // With a footer and no header, the footer sits at position items.size().
        if (!hasHeader && hasFooter){
            if (position == items.size())
                return;
            else
                bindItem(holder, position);
        }

        if (!hasHeader && !hasFooter)
            bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // The header and footer each add one slot beyond the items.
        int count = items.size();

        if (hasFooter)
            count += 1;
        if (hasHeader)
            count += 1;

        return count;
    }

    // 0x1111: 普通项，0x1112: 头部，0x1113: 尾部
    @Override
    public int getItemViewType(int position) {
        // These position checks mirror onBindViewHolder, so the reported type and the binding
        // agree.
        if (hasHeader && position == 0)
            return 0x1112;
        else if (hasHeader && hasFooter && position == items.size() + 1)
            return 0x1113;
        else if (!hasHeader && hasFooter && position == items.size())
            return 0x1113;
        else
            return 0x1111;
    }

    @Override
    public HeaderFooterAdapter<T>.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders wrap the single stored views rather than inflating new ones.
        if (viewType == 0x1113)
            return new ItemViewHolder(footerView);
        if (viewType == 0x1112)
            return new ItemViewHolder(headerView);
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
            return new ItemViewHolder(view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view, long id);
    }
}
