/*
 * Shows a ranked list of users in a RecyclerView, each row with a picture, name, points and a
 * position badge. Each Data entry carries a zero-based ordering that sets both the printed rank
 * and the row style. First place gets a gold ranking image and highlighted colors, second and
 * third a filled star, and every later rank an outline star. onBindViewHolder sets the icon
 * visibilities, badge backgrounds, row background and text colors on every bind, so a recycled row
 * does not keep the look of its previous rank.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;

public class GamingPodiumAdapter extends BaseRecyclerAdapter<GamingPodiumAdapter.Data, GamingPodiumAdapter.ViewHolder> {

    private GlobalContents globalContents;
    private Context context;

    /**
     * The activity is kept as the context for color lookups and for drawing initials.
     */
    public GamingPodiumAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
        context = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_gaming_podium_items, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);

        // Only a non-null, empty URL gets the drawn initials. Any other value is handed to the
        // image loader for the picture view.
        if(data.pictureUrl != null && data.pictureUrl.isEmpty()) {
            holder.picture.setImageBitmap(InitialsDrawer.draw(context, data.userName));
        } else {
            globalContents.getImageLoader(data.pictureUrl, holder.picture);
        }

        holder.txtUser.setText(data.userName);
        // Missing points show 0, not "null".
        holder.txtPoints.setText(String.valueOf(data.point == null ? 0 : data.point));
        // Ordering is zero-based, so ordering 0 prints "1" and ordering 2 prints "3". Ordering is
        // unboxed here and in the checks below, so every Data needs a non-null ordering.
        holder.badge.setText(String.valueOf(data.ordering + 1));
        // For the leader row, the gold ranking image is shown and the star text view is hidden.
        // The badge and its background turn yellow, the row takes the action bar color, and both
        // texts turn white.
        if(data.ordering.equals(0)) {
            holder.icon.setImageResource(R.drawable.ic_action_gold_ranking);
            holder.icon.setVisibility(View.VISIBLE);
            holder.txtIcon.setVisibility(View.GONE);
            holder.bg.setBackgroundResource(R.drawable.badge_yellow);
            holder.badge.setBackgroundResource(R.drawable.badge_yellow);
            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.actionBarBackground)));
            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else if(data.ordering.equals(1) || data.ordering.equals(2)) {
            holder.txtIcon.setText(R.string.md_star);
            holder.icon.setVisibility(View.GONE);
            holder.txtIcon.setVisibility(View.VISIBLE);
            holder.txtIcon.setTextColor(ContextCompat.getColor(context, R.color.actionBarBackground));
            holder.bg.setBackgroundResource(R.drawable.badge_blue);
            holder.badge.setBackgroundResource(R.drawable.badge_blue);
            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.backgroundInner)));
            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
        } else {
            holder.txtIcon.setText(R.string.md_star_outline);
            holder.icon.setVisibility(View.GONE);
            holder.txtIcon.setVisibility(View.VISIBLE);
            holder.txtIcon.setTextColor(ContextCompat.getColor(context, R.color.actionBarBackground));
            holder.bg.setBackgroundResource(R.drawable.badge_blue);
            holder.badge.setBackgroundResource(R.drawable.badge_blue);
            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.backgroundInner)));
            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
        }
    }


    /**
     * Looks up the row's views once per inflated row, so later binds reuse the references instead
     * of searching the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public Picture picture;
        public TextView txtUser;
        public TextView txtPoints;
        public TextView badge;
        public View bg;
        public ImageView icon;
        public View parent;
        public NewTextView txtIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            picture = (Picture) itemView.findViewById(R.id.picture);
            txtUser = (TextView) itemView.findViewById(R.id.txtUser);
            txtPoints = (TextView) itemView.findViewById(R.id.txtPoints);
            badge = (TextView) itemView.findViewById(R.id.badge);
            bg = itemView.findViewById(R.id.bg);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            parent = itemView.findViewById(R.id.parent);
            txtIcon = (NewTextView) itemView.findViewById(R.id.txtIcon);
        }
    }


    /**
     * Value object for one podium row. point may be null and then shows as 0, while ordering must
     * be set because binding unboxes it.
     */
    public static class Data {

        public String userName;
        public Long point;
        public Integer ordering;
        public String pictureUrl;

        public Data(String userName, Long point, Integer ordering, String pictureUrl) {

            this.userName = userName;
            this.point = point;
            this.ordering = ordering;
            this.pictureUrl = pictureUrl;
        }
    }

}
