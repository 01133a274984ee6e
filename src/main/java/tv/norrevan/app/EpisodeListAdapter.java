/*
 * Supplies text-only episode rows for BrowseItem values, building each row in code once and
 * reusing it through a Holder kept in its view tag. Row height and text sizes are smaller when the
 * smallest screen width is under 600 dp. Clicking a row passes its item to Listener.onOpen.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class EpisodeListAdapter extends BaseAdapter {
    interface Listener { void onOpen(BrowseItem item); }

    private final Activity activity;
    private final List<BrowseItem> items;
    private final boolean phone;
    private final Listener listener;

    EpisodeListAdapter(Activity activity, List<BrowseItem> items, Listener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        // The value is read once, so it reflects the configuration when the adapter was created.
        this.phone = activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    @Override public int getCount() { return items.size(); }
    @Override public BrowseItem getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is built only when there is no view to recycle, and its Holder is stored as its
        // tag for later reuse.
        if (convertView == null) {
            holder = new Holder();
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The row is not focusable but is clickable.
            row.setFocusable(false);
            row.setFocusableInTouchMode(false);
            row.setClickable(true);
            row.setPadding(dp(20), dp(10), dp(20), dp(10));
            row.setBackgroundResource(R.drawable.card_premium);
            // AbsListView params are needed for a list child, with a height of 70 dp on phones and
            // 82 dp otherwise.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(phone ? 70 : 82)));
            row.setOnFocusChangeListener((v, focused) ->
                    v.animate().scaleX(focused ? 1.012f : 1f).scaleY(focused ? 1.012f : 1f)
                            .setDuration(90L).start());
            holder.title = new TextView(activity);
            holder.title.setTextColor(activity.getColor(R.color.king_text));
            holder.title.setTextSize(phone ? 12 : 15);
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.title.setSingleLine(true);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(holder.title);
            holder.subtitle = new TextView(activity);
            holder.subtitle.setTextColor(activity.getColor(R.color.king_muted));
            holder.subtitle.setTextSize(phone ? 9 : 11);
            holder.subtitle.setSingleLine(true);
            holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(holder.subtitle);
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Both texts are rebound every time, because a recycled row still shows its previous item.
        BrowseItem item = getItem(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        // The listener is replaced on each bind so that a recycled row opens the item it now
        // shows.
        convertView.setOnClickListener(v -> listener.onOpen(item));
        return convertView;
    }

    /**
     * Converts dp to pixels with rounding, so 20 dp at density 1.5 gives 30 + 0.5, which truncates
     * to 30.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }

    private static final class Holder {
        TextView title;
        TextView subtitle;
    }
}
