/*
 * Shows rating comments in a RecyclerView, one comments_row per Comments entry with the rater,
 * comment text, star rating and drive details. Binding copies each field into the cached views and
 * parses the rating text into the RatingBar.
 */
package dk.elvotia.Adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.R;
import dk.elvotia.classes.Comments;

import java.util.ArrayList;

public class CommentsAdater extends RecyclerView.Adapter<CommentsAdater.ViewHolder> {
    ArrayList<Comments> comments;
    Context context;
    /**
     * Unlike the other adapters here, this one takes the list before the context.
     */
    public CommentsAdater( ArrayList<Comments> comments,Context context) {
        this.comments=comments;
        this.context=context;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comments_row, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.commentxt.setText(comments.get(position).getCommenttxt());
        holder.rater.setText(comments.get(position).getFrom());
        // The rating arrives as text and is parsed as a float, e.g. "4.5" fills four and a half
        // stars. Text that is not a number throws NumberFormatException while the row is being
        // bound.
        holder.profilerate.setRating(Float.parseFloat(comments.get(position).getRatings()));
        // Drive data arrives as HTML and is shown as plain text: "<b>A</b> &amp; B" becomes "A &
        // B". It follows the label and a space.
        holder.drivedata.setText(context.getString(R.string.drive_info).concat(" ")
                .concat(Html.fromHtml(comments.get(position).getDrivedata()).toString()));
    }
    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Static holder that caches the four row views, so each bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        RatingBar profilerate;
        TextView rater;
        TextView commentxt;
        TextView drivedata;
        public ViewHolder(View itemView) {
            super(itemView);
            profilerate = itemView.findViewById(R.id.profilerate);
            rater = itemView.findViewById(R.id.rater);
            commentxt = itemView.findViewById(R.id.commentxt);
            drivedata = itemView.findViewById(R.id.drivedata);
        }
    }
}
