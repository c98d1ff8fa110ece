/*
 * Lists drives in a RecyclerView, drawing each activity_singledrive_row according to the drive's
 * type string. onBindViewHolder first builds the route line. It then sets a type-specific detail
 * line, owner or driver line and icon, and shows via points only when there are any. Tapping a row
 * stores that drive in the shared Global.currentdrive, gives it the request type
 * "searchdeliveries" and opens PreviewDriveActivity. refreshDrive lets a caller redraw a single
 * row after changing its drive.
 */
package dk.elvotia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.PreviewDriveActivity;
import dk.elvotia.R;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

import timber.log.Timber;

public class AllDrivesAdapter extends RecyclerView.Adapter<AllDrivesAdapter.ViewHolder> {
    ArrayList<Drive> drive;
    Context context;

    /**
     * Takes a raw ArrayList and stores it as the typed drive list, so an element that is not a
     * Drive fails only when its row is bound.
     */
    public AllDrivesAdapter(Context context,ArrayList drive) {
        this.drive=drive;
        this.context = context;

    }
    /**
     * Tells the RecyclerView that the row at index i changed, so it rebinds only that row. i must
     * be a valid adapter position.
     */
    public void refreshDrive(int i) {
        notifyItemChanged(i);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_singledrive_row, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Timber.v(drive.get(position).getType());
        // Builds the route line from resource labels and the two endpoints, e.g. from "Aarhus" to
        // "Odense" gives "<fromtxt>: Aarhus <totxt>:  Odense", with two spaces after the second
        // colon.
        holder.from.setText(context.getResources().getString(R.string.fromtxt) +": "+ drive.get(position).getFrom()+" "+ context.getResources().getString(R.string.totxt)+":  "+drive.get(position).getTo() );
        holder.delete.setVisibility(View.VISIBLE);
        // The three type checks are independent ifs on exact text. A type matching none of them
        // leaves itemcount, date and the icon with whatever a recycled row showed before.
        if(drive.get(position).getType().contentEquals("orderddelivery")) {

            // Delivery orders show the booked total and the item count, e.g. total 120 and 3 items
            // give "<amounttxt>: (120 kr) <itemstxt>: (3)".
            holder.itemcount.setText(context.getResources().getString(R.string.amounttxt)+": (" + drive.get(position).getBookedTotal() + " kr) "+ context.getResources().getString(R.string.itemstxt)+": (" + drive.get(position).GetItemsCount() + ")");
            holder.date.setText(context.getResources().getString(R.string.ownertxt)+": " + drive.get(position).getDriveownerusername() + ", Date: " + drive.get(position).getTime());
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
        }
        if(drive.get(position).getType().contentEquals("driveoffer")) {
            holder.itemcount.setText(context.getResources().getString(R.string.itemstxt)+": (" + drive.get(position).GetItemsCount() + ")");
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.van_green));
            holder.date.setText(context.getResources().getString(R.string.drivertxt)+" : " + drive.get(position).getDriverusername() + ", "+ context.getResources().getString(R.string.datetxt)+": " + drive.get(position).getTime());
            holder.itemcount.setText(context.getResources().getString(R.string.itemstxt)+" : (" + drive.get(position).GetItemsCount() + ")");
        }
        if(drive.get(position).getType().contentEquals("orderoffer")) {
            holder.itemcount.setText(context.getResources().getString(R.string.amounttxt)+": (" + drive.get(position).getBookedTotal() + " kr) : "+ context.getResources().getString(R.string.itemstxt)+": (" + drive.get(position).GetItemsCount() + ")");
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.date.setText(context.getResources().getString(R.string.ownertxt)+" : " + drive.get(position).getDriveownerusername() + ", " + context.getResources().getString(R.string.datetxt)+": " + drive.get(position).getTime());
        }
        // Via points are shown only when the string is non-empty. The explicit GONE branch undoes
        // visibility left over from a recycled row.
        if(!drive.get(position).getViapoints().equals("")){
            holder.viapoints.setVisibility(View.VISIBLE);
            holder.viapoints.setText(""+drive.get(position).getViapoints());
        }else{
            holder.viapoints.setVisibility(View.GONE);
        }
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click uses the position captured at bind time and publishes that Drive
                // through the shared Global.currentdrive, setting its request type before the
                // activity starts.
                Global.currentdrive=drive.get(position);
                Global.currentdrive.setApirequesttype("searchdeliveries");
                Global.goToClass(context, PreviewDriveActivity.class);
            }
        });

        // This runs after the VISIBLE set above, so the delete view always ends up hidden in this
        // adapter.
        holder.delete.setVisibility(View.GONE);

    }
    @Override
    public int getItemCount() {
        return drive.size();
    }

    /**
     * Static holder that looks up the row's views once, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView profileimg;
        RatingBar ratebar;
        TextView viapoints;
        TextView delete;
        TextView msg;
        TextView itemcount;
        TextView from;
        TextView date;
        TextView askforrating;
        TextView rateuser;
        LinearLayout linearLayout;
        LinearLayout ratinglayout;

        public ViewHolder(View itemView) {
            super(itemView);
            profileimg = itemView.findViewById(R.id.profileimg);
            ratebar = itemView.findViewById(R.id.ratebar1);
            viapoints = itemView.findViewById(R.id.viapoints);
            delete = itemView.findViewById(R.id.delete);
            msg = itemView.findViewById(R.id.msg);
            itemcount = itemView.findViewById(R.id.message_row_txt1);
            from = itemView.findViewById(R.id.message_row_name);
            date = itemView.findViewById(R.id.message_row_txt);
            askforrating = itemView.findViewById(R.id.askforrating);
            rateuser = itemView.findViewById(R.id.rateuser);
            linearLayout = itemView.findViewById(R.id.get_post_driven_row);
            ratinglayout = itemView.findViewById(R.id.ratinglayout);
        }

    }
}
