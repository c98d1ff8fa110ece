/*
 * Fills one post_driven_results_row per Drive in the activity's list. Each row shows the route,
 * the other party and time, an amount with the booked item count, and an icon and message chosen
 * by drive type. The text depends on whether the logged-in user owns the drive. Tapping a row puts
 * that Drive and its index in Global.currentdrive and opens SinglePendingRequestActivity.
 * refreshDrive lets callers redraw a single row.
 */
package dk.elvotia.PendingRequests;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import dk.elvotia.R;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

import timber.log.Timber;

public class PendingAdapter extends RecyclerView.Adapter<PendingAdapter.ViewHolder> {

    /**
     * The same list object the activity fills; binding changes fields of its Drive items in place.
     */
    ArrayList<Drive> drive;
    Context context;

    public PendingAdapter(Context context, ArrayList<Drive> drive) {
        this.drive = drive;
        this.context = context;

    }

    /**
     * Redraws only the row at position, for example the index a row records through setPosition
     * when it is tapped.
     */
    public void refreshDrive(int position) {
        this.notifyItemChanged(position);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.post_driven_results_row, parent, false);

        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Logs the full Drive as JSON on every bind.
        Timber.v("drive " + new Gson().toJson(drive.get(position)));

        holder.from.setText(context.getResources().getString(R.string.from_txt) + " " +
                drive.get(position).getFrom() + " " +
                context.getResources().getString(R.string.totxt) + ": " + drive.get(position).getTo());

        // The owner sees the driver's name and getItemsTotal unchanged. Anyone else sees the
        // owner's name and the booked total minus the service fee.
        if (Global.getCurrentUserData(context, "id", false).contentEquals(drive.get(position).getOwnerid())) {
            holder.date.setText(context.getResources().getString(R.string.drivertxt) + ": " + drive.get(position).getDriverusername() + ", " + context.getResources().getString(R.string.datetxt) + ": " + drive.get(position).getTime());
            holder.itemcount.setText(context.getResources().getString(R.string.amounttxt) + ": (" + drive.get(position).getItemsTotal() + " kr ) : " + context.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsBookedCount() + ")");

        } else {

            // Amount shown to the driver excludes the service fee
            Double total_exect_fee = Double.parseDouble(drive.get(position).getBookedTotal()) - Double.parseDouble(drive.get(position).getservicefee());
            holder.date.setText(context.getResources().getString(R.string.ownertxt) + ": " + drive.get(position).getDriveownerusername() + ", " + context.getResources().getString(R.string.datetxt) + ": " + drive.get(position).getTime());
            holder.itemcount.setText(context.getResources().getString(R.string.amounttxt) + ": (" + total_exect_fee.toString() + " kr ) : " + context.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsBookedCount() + ")");
            // Writes the net amount back into the shared Drive. Example: booked "100", fee "10"
            // shows "90.0" and stores "90.0", so later reads of getBookedTotal on this item return
            // the reduced value. The fee is then stored as "0", so a later bind of the same row
            // takes nothing more off. Non-numeric text in either field makes parseDouble throw.
            drive.get(position).setBookedTotal(total_exect_fee.toString());
            drive.get(position).setServicefee("0");
        }


        // The icon and message depend on the drive type. "orderddelivery" and "orderoffer" get the
        // same letter icon; any other type gets that icon and no message.
        if (drive.get(position).getType().contentEquals("orderddelivery")) {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.msg.setVisibility(View.VISIBLE);
            holder.msg.setText(drive.get(position).DriveMsgs(context));
        } else if (drive.get(position).getType().contentEquals("orderoffer")) {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.msg.setVisibility(View.VISIBLE);
            holder.msg.setText(drive.get(position).DriveMsgs(context));
        } else if (drive.get(position).getType().contentEquals("driveoffer")) {

            // "driveoffer" rows get the van icon. Every branch sets msg visibility, because rows
            // are recycled and a row last bound as another type would otherwise keep its old
            // state.
            holder.msg.setVisibility(View.VISIBLE);
            holder.msg.setText(drive.get(position).DriveMsgs(context));
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.van_green));
        } else {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.msg.setVisibility(View.GONE);
        }


        // The listener is replaced on every bind and keeps the position given at bind time. At
        // click time it takes whatever Drive then sits at that index.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored Drive is the list's own object, so changes made through
                // Global.currentdrive show up in this list too.
                Global.currentdrive = drive.get(position);
                Global.currentdrive.setPosition(position);
                Global.goToClass(context, SinglePendingRequestActivity.class);
            }
        });

    }


    @Override
    public int getItemCount() {
        // Follows the list size, which onResume clears and apiResponse refills.
        return drive.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binds reuse the references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView profileimg;
        RatingBar ratebar;
        LinearLayout linearLayout, ratinglayout;
        TextView from, date, itemcount, msg, rateuser, askforrating;

        public ViewHolder(View view) {
            super(view);
            profileimg = view.findViewById(R.id.profileimg);
            ratebar = view.findViewById(R.id.ratebar1);
            msg = view.findViewById(R.id.msg);
            itemcount = view.findViewById(R.id.message_row_txt1);
            from = view.findViewById(R.id.message_row_name);
            date = view.findViewById(R.id.message_row_txt);
            askforrating = view.findViewById(R.id.askforrating);
            rateuser = view.findViewById(R.id.rateuser);
            linearLayout = view.findViewById(R.id.get_post_driven_row);
            ratinglayout = view.findViewById(R.id.ratinglayout);
        }

    }

}
