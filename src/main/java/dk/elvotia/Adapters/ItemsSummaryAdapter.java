/*
 * Shows package summaries in a RecyclerView, one activity_items_summary row per ItemsSummary entry
 * with its price and weight text. The list is kept by reference and read at bind time, so the row
 * count and values follow whatever it holds at that moment.
 */
package dk.elvotia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.R;
import dk.elvotia.classes.ItemsSummary;

import java.util.ArrayList;

public class ItemsSummaryAdapter extends RecyclerView.Adapter<ItemsSummaryAdapter.ViewHolder> {
    ArrayList<ItemsSummary> itemsSummary;
    Context context;

    public ItemsSummaryAdapter(ArrayList<ItemsSummary> itemsSummary, Context context) {
        this.itemsSummary=itemsSummary;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_items_summary, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Price and weight are copied straight from the entry with no formatting.
        holder.summarypackageprice.setText(itemsSummary.get(position).getSummarypackageprice());
        holder.summarypackageweight.setText(itemsSummary.get(position).getSummarypackageweight());

    }
    @Override
    public int getItemCount() {
        return itemsSummary.size();
    }

    /**
     * Inner holder that looks up the two text views once per row view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView summarypackageweight;
        TextView summarypackageprice;
        public ViewHolder(View itemView) {
            super(itemView);
            summarypackageweight = itemView.findViewById(R.id.summarypackageweight);
            summarypackageprice = itemView.findViewById(R.id.summarypackageprice);

        }
    }
}
