/*
 * RecyclerView adapter that draws one row per Drive in a list shared with its host. Each row's
 * text and icon depend on the drive's type: "orderddelivery", "driveoffer" or "orderoffer".
 * Tapping a row stores that Drive in Global.currentdrive and opens SingleBookingRequestActivity.
 * Tapping delete passes the Drive and its position to the host through the deleteDrive callback.
 */
package dk.elvotia.AllBookingsRequests;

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

public class AllBookingsAdapter extends RecyclerView.Adapter<AllBookingsAdapter.ViewHolder> {

    ArrayList<Drive> drive;
    Context context;
    deleteDrive deleteDrive;
    /**
     * The context must implement deleteDrive, or the cast throws a ClassCastException at
     * construction. The list is stored as given, so the host's changes show after it calls a
     * notify method.
     */
    public AllBookingsAdapter(Context context, ArrayList drive) {
        this.deleteDrive=(deleteDrive)context;
        this.drive = drive;
        this.context = context;
    }

    public void refreshDrive(int position)
    {
        this.notifyItemChanged(position);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View rawView = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_driven_results_row, parent, false);
        return new ViewHolder(rawView);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
		Timber.v(drive.get(position).getType());
        Timber.v(new Gson().toJson(drive.get(position)));
        // Builds the route line, for example "From: A To:  B" with localized labels.
        holder.from.setText(context.getResources().getString(R.string.fromtxt).concat(": ").concat(drive.get(position).getFrom()).concat(" ").concat(context.getResources().getString(R.string.totxt)).concat(":  ").concat(drive.get(position).getTo()));
        holder.delete.setVisibility(View.VISIBLE);
        // The three type checks are independent. A type that matches none of them leaves
        // itemcount, date and the image as the holder last had them.
        if (drive.get(position).getType().contentEquals("orderddelivery")) {
         // Formats the amount and the item count, for example "Amount: (120 kr), Items: (3)".
         holder.itemcount.setText(context.getResources().getString(R.string.amounttxt)
                    .concat(": (")
                    .concat(drive.get(position).getItemsTotal()).concat(" kr),").concat(" ")
                    .concat(context.getResources().getString(R.string.itemstxt))
                    .concat(": (").concat(String.valueOf(drive.get(position).GetItemsCount())).concat(")"));
            holder.date.setText(context.getResources().getString(R.string.ownertxt)
                    .concat(": ")
                    .concat(drive.get(position).getDriveownerusername()).concat(", ").concat(context.getResources().getString(R.string.datetxt)).concat(": ").concat(drive.get(position).getTime()));
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));

        }
        // Offers show the driver's username and the van icon. The second itemcount text replaces
        // the first.
        if (drive.get(position).getType().contentEquals("driveoffer")) {
            holder.itemcount.setText(context.getResources().getString(R.string.itemstxt).concat(": (")
                    .concat(String.valueOf(drive.get(position).GetItemsCount())).concat(")"));
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.van_green));
            holder.date.setText(context.getResources().getString(R.string.drivertxt).concat(" : ")
                    .concat(drive.get(position).getDriverusername()).concat(", ").concat(context.getResources().getString(R.string.datetxt)).concat(": ").concat(drive.get(position).getTime()));
            holder.itemcount.setText(context.getResources().getString(R.string.itemstxt).concat(" : (")
                    .concat(String.valueOf(drive.get(position).GetItemsCount())).concat(")"));
        }
        // Formats like "orderddelivery", but with " : " after the amount, and shows the owner's
        // username.
        if (drive.get(position).getType().contentEquals("orderoffer")) {
            holder.itemcount.setText(context.getResources().getString(R.string.amounttxt).concat(": (")
                    .concat(drive.get(position).getItemsTotal()).concat(" kr),").concat(" : ")
                    .concat(context.getResources().getString(R.string.itemstxt)).concat(": (")
                    .concat(String.valueOf(drive.get(position).GetItemsCount())).concat(")"));
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.date.setText(context.getResources().getString(R.string.ownertxt).concat(" : ")
                    .concat(drive.get(position).getDriveownerusername()).concat(", ").concat(context.getResources().getString(R.string.datetxt)).concat(": ").concat(drive.get(position).getTime()));

        }
        // getViapoints must not return null, because equals is called on it. An empty string hides
        // the row's via-points line.
        if (!drive.get(position).getViapoints().equals("")) {
            holder.viapoints.setVisibility(View.VISIBLE);
            holder.viapoints.setText(drive.get(position).getViapoints());
        } else {
            holder.viapoints.setVisibility(View.GONE);
        }
        // Global.currentdrive is set before SingleBookingRequestActivity is started, so the
        // selected Drive is stored first.
        holder.linearLayout.setOnClickListener(v -> {
            Global.currentdrive = drive.get(position);
            Global.goToClass(context, SingleBookingRequestActivity.class);
        });

        holder.delete.setOnClickListener(v -> {
           // position is the one captured when the row was bound. It stays valid because the
           // activity refreshes all rows after each removal.
           deleteDrive.deleteitem(drive.get(position),position);
        });
    }

    /**
     * Implemented by the hosting activity, which confirms the delete and sends the request.
     */
    public interface deleteDrive
    {
        void deleteitem(Drive drive,int position);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so it reflects the host's removals right away.
        return drive.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout, ratinglayout;
        ImageView profileimg;
        TextView  msg, itemcount, from, date;
        RatingBar ratebar;
        TextView delete;
        TextView viapoints;
        TextView askforrating;
        TextView rateuser;

        /**
         * Views are looked up once per holder, and onBindViewHolder reuses them on each bind.
         */
        public ViewHolder(View rawView) {
            super(rawView);
            profileimg = rawView.findViewById(R.id.profileimg);
            ratebar = rawView.findViewById(R.id.ratebar1);
            viapoints = rawView.findViewById(R.id.viapoints);
            delete = rawView.findViewById(R.id.delete);
            msg = rawView.findViewById(R.id.msg);
            itemcount = rawView.findViewById(R.id.message_row_txt1);
            from = rawView.findViewById(R.id.message_row_name);
            date = rawView.findViewById(R.id.message_row_txt);
            askforrating = rawView.findViewById(R.id.askforrating);
            rateuser = rawView.findViewById(R.id.rateuser);
            linearLayout = rawView.findViewById(R.id.get_post_driven_row);
            ratinglayout = rawView.findViewById(R.id.ratinglayout);
        }
    }

}
