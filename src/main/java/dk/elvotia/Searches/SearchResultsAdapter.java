/*
 * Renders drive search results as list rows and opens a drive's preview when a row is tapped. Each
 * bind fills the route and an item count line whose form depends on the drive's API request type,
 * then styles the row by drive type ("orderddelivery" or "driveoffer"). A tap merges item and fee
 * data from Global.currentdrive into the tapped drive, makes that drive the new
 * Global.currentdrive, and starts PreviewDriveActivity.
 */
package dk.elvotia.Searches;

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

import dk.elvotia.PreviewDriveActivity;
import dk.elvotia.R;
import dk.elvotia.classes.CodingMsg;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

import timber.log.Timber;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

    /**
     * Holds the caller's list reference, so changes the caller makes show after a notify call.
     */
    ArrayList<Drive> drive;
    Context context;

    /**
     * Rebinds only the row at position, for use after that Drive object changes.
     */
    public void refreshDrive(int position) {
        notifyItemChanged(position);
    }

    public SearchResultsAdapter(Context context, ArrayList list) {
        this.drive = list;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.post_driven_results_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int i) {
        holder.from.setText(context.getResources().getString(R.string.from_txt) + " " + drive.get(i).getFrom() + " " + context.getResources().getString(R.string.totxt) + ": " + drive.get(i).getTo());
        CodingMsg.l("ccc "+drive.get(i).getApirequesttype());
        Timber.v(new Gson().toJson(drive.get(i)));
        // For "searchdriver" results only the item count shows, e.g. "<items>: (3)". Otherwise the
        // total comes first, so a total of 150 and a count of 3 give "<amount>: (150 kr ) <items>:
        // (3)".
        if(drive.get(i).getApirequesttype().contentEquals("searchdriver")){
            holder.itemcount.setText(context.getResources().getString(R.string.itemstxt)+": (" + drive.get(i).GetItemsCount() + ")");
        }else{
            holder.itemcount.setText(context.getResources().getString(R.string.amounttxt)+": (" + drive.get(i).getItemsTotal() + " kr ) "+context.getResources().getString(R.string.itemstxt)+": (" + drive.get(i).GetItemsCount() + ")");

        }
        // Views not set for a row's type, other than the via points, keep whatever an earlier
        // bind left in the recycled holder.
        if (drive.get(i).getType().contentEquals("orderddelivery")) {

            holder.date.setText(context.getResources().getString(R.string.ownertxt)+": " + drive.get(i).getDriveownerusername() + ", "+context.getResources().getString(R.string.datetxt)+": " + drive.get(i).getTime());
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
        }

        if (drive.get(i).getType().contentEquals("driveoffer")) {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.van_green));
            holder.msg.setVisibility(View.GONE);
            holder.date.setText(context.getResources().getString(R.string.drivertxt)+": " + drive.get(i).getDriverusername() + ", "+context.getResources().getString(R.string.datetxt)+": " + drive.get(i).getTime());
            // An empty via-points string hides the via line, so a recycled holder does not keep an
            // earlier row's via text.
            if (!drive.get(i).getViapoints().contentEquals("")) {
                holder.viapoints.setVisibility(View.VISIBLE);
                holder.viapoints.setText(context.getResources().getString(R.string.via_text)+": " + drive.get(i).getViapoints());
            } else {
                holder.viapoints.setVisibility(View.GONE);
            }

        }

        // The lambda captures the bind-time position i and reads drive.get(i) only when the row is
        // tapped.
        holder.linearLayout.setOnClickListener(v -> {
            // Copies the items total, items JSON and service fee from the previous
            // Global.currentdrive before replacing it, so those values carry over to the drive
            // being previewed.
            drive.get(i).setItemsTotal(Global.currentdrive.getItemsTotal());
            drive.get(i).setItemsJson(Global.currentdrive.getItemsJson());
            drive.get(i).setServicefee(Global.currentdrive.getServicefee());

            if (drive.get(i).getType().contentEquals("orderddelivery")) {
                // For an ordered delivery, the drive id is set to the signed-in user's id before
                // the preview opens.
                drive.get(i).setDriveid(Global.getCurrentUserData(context, "id", false));
            }
            Global.currentdrive = drive.get(i);

            Global.goToClass(context, PreviewDriveActivity.class);
        });

    }

    @Override
    public int getItemCount() {
        return drive.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView viapoints;
        ImageView profileimg;
        TextView from;
        TextView date;
        TextView itemcount;
        TextView msg;
        TextView rateuser;
        TextView askforrating;
        LinearLayout linearLayout, ratinglayout;
        RatingBar ratebar;

        /**
         * Looks up each row view once per holder, so onBindViewHolder reuses the references
         * instead of searching the row on every bind.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            profileimg = itemView.findViewById(R.id.profileimg);
            ratebar = itemView.findViewById(R.id.ratebar1);
            msg = itemView.findViewById(R.id.msg);
            itemcount = itemView.findViewById(R.id.message_row_txt1);
            from = itemView.findViewById(R.id.message_row_name);
            date = itemView.findViewById(R.id.message_row_txt);
            askforrating = itemView.findViewById(R.id.askforrating);
            viapoints = itemView.findViewById(R.id.viapoints);
            rateuser = itemView.findViewById(R.id.rateuser);
            linearLayout = itemView.findViewById(R.id.get_post_driven_row);
            ratinglayout = itemView.findViewById(R.id.ratinglayout);

        }
    }


}
