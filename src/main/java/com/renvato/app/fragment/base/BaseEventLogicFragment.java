/*
 * Decides what selecting an event does from its state: a countdown dialog shortly before a live
 * broadcast, a broadcast or second-screen activity, or a dialog offering a choice between the two.
 * For the three playable states, openEvent first refreshes the event through the events manager
 * behind a loader dialog. compareEvents then either re-enters openEvent with updateEvent false,
 * which skips a second refresh, or reports a changed date. When the countdown dialog's timer ends,
 * it refreshes the event and reopens it if the dialog is still visible. All dialogs go through
 * showDialogFragment, so a dialog whose tag is already present is not shown again.
 */
package com.renvato.app.fragment.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

import com.renvato.R;
import com.renvato.api.model.Event;
import com.renvato.app.activity.BroadcastActivity;
import com.renvato.app.activity.DVBSecondScreenActivity;
import com.renvato.app.dialog.AlertDialogFragment;
import com.renvato.app.dialog.LoaderDialogFragment;
import com.renvato.app.logic.Callback;
import com.renvato.app.logic.Manager;
import com.renvato.app.provider.TimeProvider;
import com.renvato.app.util.FlurryHelper;
import com.renvato.app.util.ServerClock;
import com.renvato.app.util.Util;
import com.renvato.app.widget.CountDownTimeFlipper;

import java.util.Date;

public abstract class BaseEventLogicFragment extends BaseFragment {

    private static final String DIALOG_TAG_COUNTDOWN = "dialog_tag_countdown";

    private static final String DIALOG_TAG_LOADING = "dialog_tag_loading";

    /**
     * Set once the countdown dialog is shown and cleared by its dismiss listener.
     * onCountdownFinished checks it to know whether the user is still waiting.
     */
    private DialogFragment mCountdownDialog;

    /**
     * Holds the latest loader dialog. updateEvent's callbacks dismiss whichever dialog this field
     * holds when they run.
     */
    private DialogFragment mLoaderDialog;

    /**
     * Refreshes the event before opening it.
     */
    public void openEvent(final Event event) {
        openEvent(event, true);
    }

    public void openEvent(final Event event, boolean updateEvent) {
        // A disabled event opens nothing. States without a case here, such as VOD_NO_VIDEO, pass
        // through the switch with no action.
        if (!event.isDisabled()) {
            switch (event.getState()) {
                case BEFORE_DVB:
                    // Before the broadcast, the countdown is shown only when the event goes live
                    // within the promote_event_at resource value; otherwise selecting it does
                    // nothing.
                    if (event.isLiveIn(getResources().getInteger(R.integer.promote_event_at))) {
                        triggerCountDown(event);
                    }
                    break;
                case DVB_WITH_VIDEO:
                    // With updateEvent true the event is only refreshed here. The refresh result
                    // calls back into openEvent with false, which reaches the launch code below.
                    if (updateEvent) {
                        updateEvent(event);
                        break;
                    }
                    // A webcast event skips the choice dialog and starts the stream at once; other
                    // live events let the user choose between second screen and stream.
                    if (Manager.getEventsManager().isWebcast(event)) {
                        FlurryHelper.logEvent("Did select mobile stream", new String[]{"Event", event.getTitle()});
                        startActivity(new Intent(getActivity(), BroadcastActivity.class)
                                .putExtra("event", (Parcelable) event));
                    } else {
                        openEventDialog(event);
                    }
                    break;
                case DVB_NO_VIDEO:
                    if (updateEvent) {
                        updateEvent(event);
                        break;
                    }
                    FlurryHelper.logEvent("Did select second screen", new String[]{"Event", event.getTitle()});
                    startActivity(new Intent(getActivity(), DVBSecondScreenActivity.class)
                            .putExtra("event", (Parcelable) event));
                    break;
                case VOD_WITH_VIDEO:
                    if (updateEvent) {
                        updateEvent(event);
                        break;
                    }
                    FlurryHelper.logEvent("Did select VOD", new String[]{"Event", event.getTitle()});
                    startActivity(new Intent(getActivity(), BroadcastActivity.class)
                            .putExtra("event", (Parcelable) event));
                    break;
            }
        }
    }

    private void updateEvent(final Event event) {
        // A loader still showing from an earlier call is dismissed before the field is replaced,
        // so it is not left on screen without a reference.
        if (mLoaderDialog != null && mLoaderDialog.isVisible()) {
            mLoaderDialog.dismiss();
        }
        mLoaderDialog = LoaderDialogFragment.newInstance();
        // Not cancelable, so the dialog stays until a callback dismisses it.
        mLoaderDialog.setCancelable(false);
        showDialogFragment(mLoaderDialog, DIALOG_TAG_LOADING);
        Manager.getEventsManager().update(event.getEventId(), new Callback<Event>() {

            @Override
            public void onSuccess(Event result) {
                // The isAdded check skips dismiss for a dialog that is no longer, or not yet,
                // attached.
                if (mLoaderDialog.isAdded()) {
                    mLoaderDialog.dismiss();
                }
                // A fragment the user has left (no longer added) opens nothing.
                if (isAdded()) {
                    compareEvents(event, result);
                }
            }

            @Override
            public void onError(Throwable cause) {
                if (mLoaderDialog.isAdded()) {
                    mLoaderDialog.dismiss();
                }
                if (isAdded()) {
                    // On a failed refresh the event is opened with its old data, passing false so
                    // no new refresh starts.
                    openEvent(event, false);
                }
            }
        });
    }

    private void compareEvents(Event oldEvent, Event newEvent) {
        // Example: an event stored as DVB_WITH_VIDEO that the server now reports as BEFORE_DVB
        // shows the new live date instead of opening.
        if (oldEvent.getState() != newEvent.getState()) {
            switch (newEvent.getState()) {
                case BEFORE_DVB:
                    openEventDateChangedDialog(newEvent, newEvent.getLiveDate());
                    break;
                case DVB_WITH_VIDEO:
                case DVB_NO_VIDEO:
                case VOD_WITH_VIDEO:
                    // The refreshed event is opened in its new playable state without another
                    // refresh.
                    openEvent(newEvent, false);
                    break;
                case VOD_NO_VIDEO:
                case BETWEEN_DVB_AND_VOD:
                    // These states have no stream to open, so the dialog reports the VOD date.
                    openEventDateChangedDialog(newEvent, newEvent.getVodDate());
                    break;
            }
        } else {
            // The state is unchanged, so the refreshed object is opened, carrying the server's
            // latest data.
            openEvent(newEvent, false);
        }
    }

    void triggerCountDown(final Event event) {
        final AlertDialogFragment frag = AlertDialogFragment
                .newInstance(event.getTitle(), getString(R.string.dialog_event_starts_in));
        frag.setCancelable(true);

        // The countdown view is inflated without a parent and handed to the dialog through
        // addCustomView.
        CountDownTimeFlipper countdown = (CountDownTimeFlipper) LayoutInflater.from(getActivity())
                .inflate(R.layout.view_countdown, null);
        countdown.setOnCountDownFinishedListener(new CountDownTimeFlipper.OnCountDownFinishedListener() {
            @Override
            public void onCountDownFinished() {
                onCountdownFinished(event);
            }
        });

        countdown.setTimeProvider(new TimeProvider() {
            @Override
            public long getTime() {
                // Returns the milliseconds left until the live date, measured on the server clock;
                // e.g. a live date 90000 ms after the server's current time yields 90000.
                return event.getLiveDate().getTime() - ServerClock.currentTimeMillis();
            }
        });
        frag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference lets onCountdownFinished see that the user closed the
                // dialog.
                mCountdownDialog = null;
            }
        });

        frag.addCustomView(countdown);

        showDialogFragment(frag, DIALOG_TAG_COUNTDOWN);
        // Stored after showing, so the finish callback and the dismiss listener refer to this
        // dialog.
        mCountdownDialog = frag;
    }

    void onCountdownFinished(final Event event) {
        Manager.getEventsManager().update(event.getEventId(), new Callback<Event>() {
            @Override
            public void onSuccess(Event result) {
                // A refresh that arrives after the user closed the dialog opens nothing. Otherwise
                // the original event is passed to openEvent(event), which refreshes it once more.
                if (mCountdownDialog != null && mCountdownDialog.isVisible()) {
                    mCountdownDialog.dismiss();
                    openEvent(event);
                }
            }

            @Override
            public void onError(Throwable cause) {
                // On error the dialog is dismissed whether visible or not, and no event is opened.
                if (mCountdownDialog != null) {
                    mCountdownDialog.dismiss();
                }
            }
        });
    }

    private void openEventDateChangedDialog(Event event, Date date) {
        // The description shows the date as a short date and a time, both formatted from the same
        // Date.
        AlertDialogFragment frag = AlertDialogFragment.newInstance(
                getString(R.string.dialog_event_changed_time_title),
                getString(R.string.dialog_event_changed_time_description,
                        Util.formatEventShortDate(date),
                        Util.formatEventTime(date)), R.string.dialog_btn_close);
        showDialogFragment(frag);
    }

    private void openEventDialog(final Event event) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cases match the ids given to the two buttons below; any other value only
                // dismisses.
                switch (which) {
                    case R.id.btn_live_second_screen:
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), DVBSecondScreenActivity.class).putExtra(
                                "event", (Parcelable) event));
                        FlurryHelper.logEvent("Did select second screen", new String[]{"Event", event.getTitle()});
                        break;
                    case R.id.btn_live_stream:
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), BroadcastActivity.class).putExtra(
                                "event", (Parcelable) event));
                        FlurryHelper.logEvent("Did select mobile stream", new String[]{"Event", event.getTitle()});
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialogFragment frag = AlertDialogFragment.newInstance(event.getTitle(),
                getString(R.string.dialog_live_description));
        frag.setCancelable(true);
        AlertDialogFragment.Button button = new AlertDialogFragment.Button(R.string.dialog_btn_live_second_screen,
                listener, R.id.btn_live_second_screen);
        button.drawableLeft = R.drawable.ic_btn_second_screen;
        frag.addButton(button);

        button = new AlertDialogFragment.Button(R.string.dialog_btn_live_stream, listener, R.id.btn_live_stream);
        button.drawableLeft = R.drawable.ic_btn_stream;
        frag.addButton(button);

        // This dialog and the date-changed dialog share the default alert tag, so only one of them
        // can be shown through showDialogFragment at a time.
        showDialogFragment(frag);
    }
}
