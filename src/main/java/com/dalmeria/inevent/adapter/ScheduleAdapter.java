/*
 * Binds a list of schedule items to RecyclerView rows. Each Lecture is drawn with its title,
 * place, up to two tag chips, speakers and times, and any other item is drawn as a Meeting with
 * its spot and attendees. The current mode and the user read at construction decide whether the
 * left action button shows and whether it offers adding or removing a lecture. The filter searches
 * dataBackup, which callers fill with the full list, and swaps the displayed list for the matches.
 * Clicks go from each ViewHolder to the listener set through setOnClickListener, along with the
 * row's stored position.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are SortableModel, but binding and filtering treat every item that is not a Lecture as a
 * Meeting, so any other subtype fails with a ClassCastException.
 */
public class ScheduleAdapter extends BaseRecyclerAdapter<SortableModel,
        ScheduleAdapter.ViewHolder> implements Filterable {

    /**
     * Handed to each ViewHolder in onCreateViewHolder, so it must be set before rows are created;
     * holders built earlier keep the old value.
     */
    private OnClickListener onClickListener;
    /**
     * Read once in the constructor, so a later login or logout is not seen here; null is treated
     * as no logged-in user.
     */
    private Person user;
    private Activity activity;

    // Modo atual do ScheduleAdapter; define a exibição do botão de ação e a cor das tags
    private ScheduleFragment.Mode mode = ScheduleFragment.Mode.PersonalCalendar;

    /**
     * The unfiltered source for getFilter; an empty constraint publishes this very list object as
     * the displayed list, not a copy of it.
     */
    public List<SortableModel> dataBackup = new ArrayList<>();

    public ScheduleAdapter(Activity activity) {
        this.activity = activity;
        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public ScheduleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // still passed so the layout params from the XML apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_schedule, parent, false);
        return new ViewHolder(v, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        SortableModel data = dataList.get(position);
        // Stored for onClick, which reports this value rather than asking the holder again at
        // click time.
        holder.pos = holder.getAdapterPosition();

        // Title colour and weight are reset first because a recycled holder may still carry a
        // highlighted lecture's bold header style.
        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.text));
        holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));

        if (data instanceof  Lecture) {

            Lecture lecture = (Lecture) data;

            holder.lectureTitle.setText(lecture.getName());
            holder.lectureSpeakers.setText("");

            // Highlight and approval flags are compared with the string "1", so they must be
            // non-null; any other value counts as off.
            if (lecture.getHighlight().equals("1")) {
                holder.lectureTitle
                        .setTextColor(activity.getResources().getColor(R.color.textHeader));
                holder.lectureTitle.setTypeface(holder.lectureTitle.getTypeface(), Typeface.BOLD);
            }

            // A place id of 0 means the lecture has no place, and the place row is hidden.
            if (lecture.getPlaceID() != 0) {
                holder.layoutPlace.setVisibility(View.VISIBLE);
                holder.placeText.setText(lecture.getPlaceName());
            }
            else
                holder.layoutPlace.setVisibility(View.GONE);

            List<Tag> tagList = lecture.getTags();

            // Only the first two tags are shown, in lectureTag1 and lectureTag2. In
            // GeneralCalendar mode an approved lecture's chips are filled with
            // backgroundMaxContrast; otherwise each chip uses its tag's colour string, which
            // Color.parseColor must accept (for example "#FF8800"), or it throws
            // IllegalArgumentException.
            if(tagList.size() > 0) {

                holder.lectureTag1.setText(tagList.get(0).getName());
                holder.lectureTag1.setVisibility(View.VISIBLE);

                // Verifica se o modo de atual é o "GeneralCalendar"
                // Em caso positivo, identifica se o evento/lecture é aprovado
                if(mode == ScheduleFragment.Mode.GeneralCalendar &&
                        lecture.getApproved().equals("1")) {

                    ((GradientDrawable) holder.lectureTag1.getBackground())
                            .setColor(activity.getResources()
                                    .getColor(R.color.backgroundMaxContrast));
                    ((GradientDrawable) holder.lectureTag1.getBackground())
                            .setStroke(1, activity.getResources()
                                    .getColor(R.color.backgroundMaxContrast));
                }
                else {
                    ((GradientDrawable) holder.lectureTag1.getBackground())
                            .setColor(Color.parseColor(tagList.get(0).getColor()));
                    ((GradientDrawable) holder.lectureTag1.getBackground())
                            .setStroke(1, Color.parseColor(tagList.get(0).getColor()));
                }
                holder.layoutTags.setVisibility(View.VISIBLE);

            } else {
                // With no tags, both the first chip and the whole tag row are hidden; the second
                // chip is hidden by the size check below.
                holder.lectureTag1.setVisibility(View.GONE);
                holder.layoutTags.setVisibility(View.GONE);
            }

            if (tagList.size() > 1) {

                holder.lectureTag2.setText(tagList.get(1).getName());
                holder.lectureTag2.setVisibility(View.VISIBLE);

                // Verifica se o modo de atual é o "GeneralCalendar"
                // Em caso positivo, identifica se o evento/lecture é aprovado
                if (mode == ScheduleFragment.Mode.GeneralCalendar &&
                        lecture.getApproved().equals("1")) {

                    ((GradientDrawable) holder.lectureTag2.getBackground())
                            .setColor(activity.getResources()
                                    .getColor(R.color.backgroundMaxContrast));
                    ((GradientDrawable) holder.lectureTag2.getBackground())
                            .setStroke(1, activity.getResources()
                                    .getColor(R.color.backgroundMaxContrast));
                } else {
                    ((GradientDrawable) holder.lectureTag2.getBackground())
                            .setColor(Color.parseColor(tagList.get(1).getColor()));
                    ((GradientDrawable) holder.lectureTag2.getBackground())
                            .setStroke(1, Color.parseColor(tagList.get(1).getColor()));
                }
            } else {
                holder.lectureTag2.setVisibility(View.GONE);
            }

            // Speaker names are joined with ", ". The HashSet drops duplicate speakers and does
            // not keep their order, so speakers A and B may show as "A, B" or "B, A".
            String ministrantes = "";

            Set<Speaker> speakerSet = new HashSet<>(lecture.getSpeakers());
            // If the set is empty, toArray writes into the one-slot array given and nulls its
            // first slot, so speakers becomes [null]; the null checks below rely on that. With one
            // speaker the given array is filled, and with more a new array is returned.
            Speaker[] speakers = speakerSet.toArray(new Speaker[]{new Speaker()});

            if (speakers != null) {

                try {
                    if (speakers.length > 0 && speakers[0] != null) {

                        ministrantes = speakers[0].getName();

                        for (int i = 1; i < speakers.length; i++) {

                            if(speakers[i] != null)
                                ministrantes += ", " + speakers[i].getName();
                        }
                    }

                } catch(IndexOutOfBoundsException e) { }
            }

            // Both times are read as UTC and printed with Joda's short-time pattern for the
            // default locale, so the text shows the UTC clock time and not the device zone's.
            DateTime dateBegin = new DateTime(lecture.getDateBeginTS(), DateTimeZone.UTC);
            DateTime dateEnd = new DateTime(lecture.getDateEndTS(), DateTimeZone.UTC);

            holder.lectureTimeBegin.setText(DateTimeFormat.shortTime().print(dateBegin));
            holder.lectureTimeEnd.setText(DateTimeFormat.shortTime().print(dateEnd));

            // When the joined name string is empty, the speakers row is hidden instead of showing
            // a blank line.
            if (ministrantes.equals(""))
                holder.layoutSpeakers.setVisibility(View.GONE);
            else {
                holder.layoutSpeakers.setVisibility(View.VISIBLE);
                holder.lectureSpeakers.setText(ministrantes);
            }

            // Kept on the holder so click handlers can read the bound item.
            holder.object = data;

            // Se houver um usuário logado, controla o botão de ação da esquerda
            if(user != null) {

                // Define se é para mostrar botão de adicionar/remover lecture dependendo do modo
                if (mode == ScheduleFragment.Mode.PersonalCalendar)
                    holder.toggleLeftButton(false);
                else {
                    holder.toggleLeftButton(true);

                    if (lecture.getApproved().equals("1")) {
                        holder.setLeftButtonIconTextColor(R.string.md_remove_circle,
                                R.string.action_remove, R.color.infoBoxRed);
                        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.textDisabled));
                    } else {
                        holder.setLeftButtonIconTextColor(R.string.md_add_circle,
                                R.string.action_add, R.color.infoBoxGreen);
                        holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.text));
                    }
                }
            }
        }
        else {

            // Any item that is not a Lecture reaches here and is cast to Meeting.
            Meeting meeting = (Meeting) data;
            // A recycled lecture row's place, tags and button are cleared.
            holder.layoutPlace.setVisibility(View.GONE);
            holder.layoutTags.setVisibility(View.GONE);
            holder.toggleLeftButton(false);

            holder.object = data;
            // The meeting's spot is shown in the speakers line, which is why that row is made
            // visible at the end of this branch.
            holder.lectureSpeakers.setText(meeting.getSpot());

            // When the meeting has a person other than the logged-in user, the title names that
            // person. Otherwise, or with no user, the title lists the guests' personName values:
            // guests A and B give "<meeting with>: A, B". An empty guest list gives the empty-slot
            // text instead.
            if(meeting.getPerson() != null &&
                    user != null && user.getPersonID() != meeting.getPerson().getPersonID()) {
                holder.lectureTitle.setText(activity.getString(R.string.text_meeting_with) + " " +
                        meeting.getPerson().getName());
            }
            else {

                JSONArray attendees = meeting.getGuests();
                String title = activity.getString(R.string.text_meeting_with) + ": ";

                // Monta a lista de convidados
                for(int i = 0; i < attendees.length(); i ++) {

                    try {

                        // A guest entry that is not an object or lacks personName throws
                        // JSONException; the stack trace is printed and that guest is left out.
                        JSONObject attendee = attendees.getJSONObject(i);
                        title += attendee.getString("personName");

                        if(i + 1 < attendees.length())
                            title += ", ";

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(attendees.length() == 0)
                    title = activity.getString(R.string.text_empty_meeting_slot);

                holder.lectureTitle.setText(title);
            }

            // Meeting times are printed in UTC with the short-time pattern, the same way as
            // lecture times.
            DateTime dateBegin = new DateTime(meeting.getDateBegin(), DateTimeZone.UTC);
            DateTime dateEnd = new DateTime(meeting.getDateEnd(), DateTimeZone.UTC);

            holder.lectureTimeBegin.setText(DateTimeFormat.shortTime().print(dateBegin));
            holder.lectureTimeEnd.setText(DateTimeFormat.shortTime().print(dateEnd));

            holder.layoutSpeakers.setVisibility(View.VISIBLE);
        }

    }

    @Override
    @SuppressLint("DefaultLocale")
    public Filter getFilter() {
        // The Filter runs performFiltering on a worker thread and publishResults on the UI thread,
        // so the matching never blocks the UI.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The displayed list is replaced by the filter result, and every row is rebound.
                dataList = (List<SortableModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            @SuppressLint("DefaultLocale")
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();

                // An empty constraint restores the whole dataBackup list.
                if (constraint.length() == 0) {
                    result.values = dataBackup;
                    result.count = dataBackup.size();
                }
                else {
                    List<SortableModel> filterData = new ArrayList<>();

                    // Lowercased with the default locale, which is what the DefaultLocale lint
                    // warning is suppressed for. Lectures and meetings each decide a match through
                    // their own isSimilar.
                    String filterString = constraint.toString().toLowerCase();

                    for (int i = 0; i < dataBackup.size(); i ++) {

                        if(dataBackup.get(i) instanceof Lecture) {

                            if (((Lecture) dataBackup.get(i)).isSimilar(filterString))
                                filterData.add(dataBackup.get(i));
                        }
                        else {
                            if(((Meeting) dataBackup.get(i)).isSimilar(filterString, activity))
                                filterData.add(dataBackup.get(i));
                        }
                    }

                    result.values = filterData;
                    result.count = filterData.size();
                }

                return result;
            }
        };
    }

    /**
     * Every callback gets the clicked view, the holder and the position stored on the holder at
     * bind time.
     */
    public interface OnClickListener<ViewHolder extends RecyclerView.ViewHolder> {
        void onItemClick(View v, ViewHolder viewHolder, int position);
        void onLeftButtonClick(View v, ViewHolder viewHolder, int position);
        void onRightButtonClick(View v, ViewHolder viewHolder, int position);
    }

    /**
     * An inner class, so it can reach the adapter's activity for resources in
     * setLeftButtonIconTextColor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Tags set on the two buttons, which onClick uses to tell them apart from the row itself.
         */
        private final String CLICK_LEFT_BUTTON = "clickLeftButton";
        private final String CLICK_RIGHT_BUTTON = "clickRightButton";

        public View layoutSelector;
        public NewTextView lectureTitle;
        public NewTextView lectureSpeakers;
        public NewTextView lectureTimeBegin;
        public NewTextView lectureTimeEnd;
        public View layoutSpeakers;
        public View layoutActions;
        public View leftButton;
        public View rightButton;
        public TextView leftButtonIcon;
        public TextView leftButtonText;
        public TextView rightButtonIcon;
        public TextView rightButtonText;
        public View layoutPlace;
        public TextView placeText;
        public View layoutTags;
        public TextView lectureTag1;
        public TextView lectureTag2;

        /**
         * The item last bound to this row, set for both lectures and meetings.
         */
        public SortableModel object;
        public int pos = 0;

        private View rootView;

        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View v, OnClickListener<ViewHolder> onClickListener) {
            super(v);
            // The whole row reports clicks here; the buttons below use the same handler but are
            // told apart by their tags.
            v.setOnClickListener(this);
            this.onClickListener = onClickListener;

            layoutSelector = v.findViewById(R.id.layoutSelector);
            lectureTitle = (NewTextView) v.findViewById(R.id.lectureTitle);
            lectureSpeakers = (NewTextView) v.findViewById(R.id.lectureSpeakers);
            lectureTimeBegin = (NewTextView) v.findViewById(R.id.lectureTimeBegin);
            lectureTimeEnd = (NewTextView) v.findViewById(R.id.lectureTimeEnd);
            layoutSpeakers = v.findViewById(R.id.layoutSpeakers);
            layoutActions = v.findViewById(R.id.layoutActions);
            leftButton = v.findViewById(R.id.leftButton);
            rightButton = v.findViewById(R.id.rightButton);
            leftButtonIcon = (TextView) v.findViewById(R.id.leftButtonIcon);
            leftButtonText = (TextView) v.findViewById(R.id.leftButtonText);
            rightButtonIcon = (TextView) v.findViewById(R.id.rightButtonIcon);
            rightButtonText = (TextView) v.findViewById(R.id.rightButtonText);

            // The buttons are wired only if the layout contains them.
            if(leftButton != null) {
                leftButton.setTag(CLICK_LEFT_BUTTON);
                leftButton.setOnClickListener(this);
            }

            if(rightButton != null) {
                rightButton.setTag(CLICK_RIGHT_BUTTON);
                rightButton.setOnClickListener(this);
            }

            layoutPlace = v.findViewById(R.id.layoutPlace);
            placeText = (TextView) v.findViewById(R.id.placeText);
            layoutTags = v.findViewById(R.id.layoutTags);
            lectureTag1 = (TextView) v.findViewById(R.id.lectureTag1);
            lectureTag2 = (TextView) v.findViewById(R.id.lectureTag2);
            // Each row's chips get their own drawable state, so one row's tag colour does not
            // leak into the other rows.
            lectureTag1.getBackground().mutate();
            lectureTag2.getBackground().mutate();
        }

        @Override
        public void onClick(View v) {

            // A view whose tag matches neither button constant calls nothing, and a view with no
            // tag, such as the row, is reported as an item click. Nothing is called while the
            // listener is null.
            if (onClickListener != null && v.getTag() != null) {
                if(v.getTag().equals(CLICK_LEFT_BUTTON))
                    onClickListener.onLeftButtonClick(v, this, pos);
                else if(v.getTag().equals(CLICK_RIGHT_BUTTON))
                    onClickListener.onRightButtonClick(v, this, pos);
            }
            else if(onClickListener != null)
                onClickListener.onItemClick(v, this, pos);
        }

        /**
         * Takes resource ids: a string for the icon glyph, a string for the label, and one colour
         * applied to both.
         */
        public void setLeftButtonIconTextColor(int iconId, int textId, int color) {
            leftButtonIcon.setText(iconId);
            leftButtonText.setText(textId);
            leftButtonIcon.setTextColor(activity.getResources().getColor(color));
            leftButtonText.setTextColor(activity.getResources().getColor(color));
        }

        /**
         * Hiding uses INVISIBLE, so the button keeps its space and the row layout does not shift.
         */
        public void toggleLeftButton(boolean visible) {
            if(visible)
                leftButton.setVisibility(View.VISIBLE);
            else
                leftButton.setVisibility(View.INVISIBLE);
        }
    }

    public ScheduleFragment.Mode getMode() {
        return mode;
    }

    /**
     * Bound rows are not refreshed here; the new mode shows only on rows bound after the call.
     */
    public void setMode(ScheduleFragment.Mode mode) {
        this.mode = mode;
    }
}
