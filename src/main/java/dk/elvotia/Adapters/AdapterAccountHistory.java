/*
 * Shows a list of account log entries in a RecyclerView, one logitem row per Logs object.
 * onCreateViewHolder inflates a row, and its ViewHolder caches the row's four text views.
 * onBindViewHolder then fills them from the list entry at that position. The list is held by
 * reference, so the caller's later changes appear only after it notifies the adapter.
 */
package dk.elvotia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.R;
import dk.elvotia.classes.Logs;

import java.util.ArrayList;

public class AdapterAccountHistory extends RecyclerView.Adapter<AdapterAccountHistory.ViewHolder> {
    ArrayList<Logs> logs;
    Context context;
    public AdapterAccountHistory(Context context, ArrayList<Logs> logs) {
        this.logs = logs;
        this.context=context;
    }

    @Override
    public AdapterAccountHistory.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.logitem, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.date.setText(logs.get(position).getDate());
        holder.itemname.setText(logs.get(position).getItemname());
        // Type "1" marks money in: the amount gets a plus sign and the accent colour, e.g. amount
        // 50 gives "+ 50 kr".
        if(logs.get(position).getType().equals("1")){
            holder.amount.setTextColor( context.getResources().getColor(R.color.colorAccent));
            holder.amount.setText("+ "+logs.get(position).getAmount()+" kr");
        }
        // The else pairs only with this check, so the status view is hidden for type "2" and shown
        // for every other type, including "1", "3" and "4".
        if(logs.get(position).getType().equals("2")){
            holder.amount.setTextColor( context.getResources().getColor(R.color.colorAccent));
            holder.amount.setText("- "+logs.get(position).getAmount()+" kr");
            holder.status.setVisibility(View.GONE);
        } else {
            holder.status.setVisibility(View.VISIBLE);
        }
        // Types "3" and "4" show a minus amount in the flags colour. A type outside "1" to "4"
        // sets no amount text or colour at all.
        if(logs.get(position).getType().equals("3") ||logs.get(position).getType().equals("4")){
            holder.amount.setTextColor( context.getResources().getColor(R.color.flags));
            holder.amount.setText("- "+logs.get(position).getAmount()+" kr");
        }
    }
    @Override
    public int getItemCount() {
        return logs.size();
    }

    /**
     * Holder that looks up the four text views of a logitem row once, so binding reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView itemname;
        TextView amount;
       TextView status;
        public ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            itemname = itemView.findViewById(R.id.itemname);
            amount = itemView.findViewById(R.id.amount);
           status = itemView.findViewById(R.id.status);

        }
    }
}
