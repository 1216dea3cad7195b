/*
 * Shows each ping history address as a row with its text and a delete control, and both report
 * taps to the listener that PingActivity sets. Binding captures the row's item index so the
 * listener can look up the record by position.
 */
package com.mirotix.app.siegetreasure.fragmentmore.ping;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

import java.util.List;

public class SearchRecordAdapter extends HeaderFooterAdapter<String> {
    public SearchRecordAdapter(List<String> items, Context context) {
        super(items, context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_ping_search_item;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, final int position) {
        // getView caches the lookup in the holder, so rebinding a recycled row skips findViewById.
        final TextView recordText = (TextView) holder.getView(R.id.tv_ping_record);

        recordText.setText(items.get(position));

        // Listeners are replaced on each bind, so a recycled row reports its current position.
        recordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a listener is set; the view id passed as id lets the
                // receiver branch on which control was tapped.
                if (listener != null)
                    listener.onItemClick(position, v, v.getId());
            }
        });

        holder.getView(R.id.tv_ping_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemClick(position, view, view.getId());
            }
        });
    }
}
