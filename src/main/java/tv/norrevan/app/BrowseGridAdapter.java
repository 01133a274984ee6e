/*
 * Builds browse grid cells for BrowseItem values in code and reuses each cell through a Holder
 * kept in its view tag. The live flag chooses between a horizontal logo-and-text row and a
 * vertical poster card. The phone flag shrinks sizes on small screens. Clicking a cell passes its
 * item to Listener.onOpen. Binding a live item that has a stream id hands the item and its
 * subtitle view to onEpgVisible. That subtitle view is re-tagged with the current item's stream id
 * on every bind.
 */
package tv.norrevan.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class BrowseGridAdapter extends BaseAdapter {
    interface Listener {
        /**
         * This is called on every bind of a qualifying live cell, so it can fire again for the
         * same item as the grid scrolls.
         */
        void onEpgVisible(BrowseItem item, TextView subtitle);
        void onOpen(BrowseItem item);
    }

    private final Activity activity;
    private final List<BrowseItem> items;
    private final boolean live;
    private final boolean phone;
    private final ImageLoader imageLoader;
    private final Listener listener;

    BrowseGridAdapter(Activity activity, List<BrowseItem> items, boolean live,
                      ImageLoader imageLoader, Listener listener) {
        this.activity = activity;
        this.items = items;
        this.live = live;
        // Uses the smallest width in dp, which does not change with orientation. The value is read
        // once here, so it reflects the configuration at construction time.
        phone = activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    @Override public int getCount() { return items.size(); }
    @Override public BrowseItem getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // New cells are built and tagged with a Holder. A recycled cell is assumed to come from
        // this adapter and to carry that tag.
        if (convertView == null) {
            holder = new Holder();
            convertView = createCard(holder);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        BrowseItem item = getItem(position);
        holder.title.setText(item.title);
        // Text, tag, image and click target are all reset on each bind, because a recycled cell
        // still holds the previous row's values.
        holder.subtitle.setText(item.subtitle);
        holder.subtitle.setTag(item.streamId);
        imageLoader.load(holder.image, item.imageUrl, R.drawable.ic_launcher);
        // The listener is replaced on each bind so that it captures the item now shown, not the
        // one the cell was first built for.
        convertView.setOnClickListener(v -> listener.onOpen(item));
        // BrowseItem turns a null stream id into "", so the isEmpty call cannot fail on null.
        if (live && !item.streamId.isEmpty()) listener.onEpgVisible(item, holder.subtitle);
        return convertView;
    }

    private View createCard(Holder holder) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(live ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setGravity(live ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM);
        card.setFocusable(false); card.setFocusableInTouchMode(false); card.setClickable(true);
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackgroundResource(R.drawable.poster_card);
        // AbsListView params are needed for a direct child of the grid. The height is 82 or 102 dp
        // for live cells and 142 or 184 dp for posters, with phone taking the smaller value.
        card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(live ? (phone ? 82 : 102) : (phone ? 142 : 184))));
        card.setOnFocusChangeListener((v, focused) -> {
            v.animate().scaleX(focused ? 1.035f : 1f).scaleY(focused ? 1.035f : 1f)
                    .setDuration(100L).start();
            v.setElevation(focused ? dp(9) : 0f);
        });

        holder.image = new ImageView(activity);
        holder.image.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        holder.image.setAdjustViewBounds(false);
        holder.image.setPadding(dp(4), dp(4), dp(4), dp(4));
        if (live) holder.image.setBackgroundResource(R.drawable.logo_holder);
        // Live logos get a fixed square of 46 or 60 dp. Posters use height 0 with weight 1, so the
        // image fills whatever height the labels leave.
        LinearLayout.LayoutParams imageParams = live
                ? new LinearLayout.LayoutParams(dp(phone ? 46 : 60), dp(phone ? 46 : 60))
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        if (live) imageParams.setMargins(0, 0, dp(10), 0);
        else imageParams.setMargins(0, 0, 0, dp(7));
        card.addView(holder.image, imageParams);

        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        holder.title = new TextView(activity);
        holder.title.setTextColor(activity.getColor(R.color.king_text));
        holder.title.setTextSize(live ? (phone ? 11 : 13) : (phone ? 11 : 14));
        holder.title.setTypeface(null, Typeface.BOLD);
        holder.title.setSingleLine(true); holder.title.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(holder.title);
        holder.subtitle = new TextView(activity);
        holder.subtitle.setTextColor(activity.getColor(R.color.king_muted));
        holder.subtitle.setTextSize(phone ? 9 : 11);
        // Live cells allow two subtitle lines and posters allow one, with anything longer
        // ellipsized.
        holder.subtitle.setMaxLines(live ? 2 : 1);
        holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
        holder.subtitle.setPadding(0, dp(2), 0, 0);
        labels.addView(holder.subtitle);

        // In live cells the labels take the width left beside the logo through weight 1. In
        // posters they span the full width below the image.
        LinearLayout.LayoutParams labelParams = live
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        card.addView(labels, labelParams);
        return card;
    }

    /**
     * Converts dp to pixels with rounding, so 10 dp at density 2.75 gives 27.5 + 0.5, which
     * truncates to 28.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }

    private static final class Holder {
        ImageView image;
        TextView title;
        TextView subtitle;
    }
}
