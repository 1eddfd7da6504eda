/*
 * Shows an on-screen playback overlay whose window sits along the bottom edge of an anchor view.
 * It offers play/pause, a 30-second rewind and a seek bar that works in thousandths of the
 * duration. A handler message loop refreshes the bar and time labels about once per second, lined
 * up on whole seconds of playback, while the overlay is showing and the player is playing.
 * Dragging the bar stops that loop, and releasing it posts one message to restart it. The last
 * known position, progress and labels are kept under a static lock and put back when the
 * controller view is inflated again. The methods that touch the child views rely on
 * makeControllerView having run first, because that is where the views are looked up.
 */
package com.renvato.app.widget.video.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.app.widget.video.player.internal.IMediaPlayerControl;
import com.renvato.app.widget.video.player.listener.VideoControllerActionListener;

import java.util.Formatter;
import java.util.Locale;

import se.evrato.util.LogUtil;

public class VideoController extends MediaController implements View.OnClickListener {

    /**
     * Step used by the rewind button; rewind clamps the target at 0.
     */
    private static final int DEFAULT_REWIND_MILLIS = 30000;
    /**
     * Auto-hide timeout in milliseconds passed to super.show; a seek-bar drag raises it to one
     * hour while the drag lasts.
     */
    private static final int DEFAULT_TIMEOUT = 3500;
    /**
     * The only message what value mHandler acts on.
     */
    private static final int MSG_SHOW_PROGRESS = 2;
    /**
     * Lock guarding the last known position, progress and time labels
     */
    private static Object sLastLock = new Object();
    private final WindowManager mWindowManager;
    private IMediaPlayerControl mPlayer;
    //last known values, kept to restore the controller's progress and labels
    private int mLastPosition = 0;
    private int mLastProgress = 0;
    /**
     * Both labels stay null until a positive duration or time has been formatted, and
     * initControllerView only restores them when they are non-null.
     */
    private String mLastNonZeroDuration = null;
    private String mLastNonZeroTime = null;
    /*Value used to check if track was actually seeked from start*/
    private int mLastTrackStartProgress = -1;
    /**
     * Defaults to landscape, so show() works before setOrientation is ever called.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
    private ImageView mBtnPausePlay;
    private boolean mDragging;
    private TextView mEndTime;
    private ImageView mBtnRewind;
    private TextView mCurrentTime;
    private VideoControllerActionListener mListener;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * Elapsed-realtime stamp of the last show(); the filler view ignores taps that come within 400
     * ms of it.
     */
    private long mTimeShown;
    private View mAnchorView;
    private SeekBar mProgress;
    /**
     * Reused buffer filled by getLocationInWindow on each layout pass.
     */
    private final int[] mAnchorLocation = new int[2];
    private TextView mTxtLive;
    private Animation mInAnimation;

    public VideoController(Context context, IMediaPlayerControl player, VideoControllerActionListener listener) {
        super(context);
        mListener = listener;
        mPlayer = player;
        mInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        mInAnimation.setDuration(getResources().getInteger(R.integer.anim_duration_player_controller));
        mWindowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        mAnchorView = view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public View getAnchorView() {
        return mAnchorView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateWindowLayout();
    }

    protected void updateWindowLayout() {
        // Lay out the window relative to the anchor view, aligned to its bottom edge.
        View v = this.getRootView();
        try {
            View anchorView = getAnchorView();
            if (anchorView != null) {
                anchorView.getLocationInWindow(mAnchorLocation);
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
                p.gravity = Gravity.TOP | Gravity.LEFT;
                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
                p.x = mAnchorLocation[0];
                // The offset puts the controller's bottom edge on the anchor's bottom edge; for
                // example, an anchor at y=100 with height 600 and a controller height of 120 gives
                // y=580.
                p.y = mAnchorLocation[1] + anchorView.getHeight() - this.getHeight();
                p.width = anchorView.getWidth();
                mWindowManager.updateViewLayout(v, p);
            }
        } catch (Exception e) {
            LogUtil.w(this.getClass().getSimpleName(), e.getMessage(), e);
        }
    }


    /**
     * Sets Controller's orientation
     *
     * @param orientation actual sreen's orientation
     */
    public void setOrientation(int orientation) {
        // Orientation values other than portrait and landscape are stored without showing or
        // hiding the controller.
        mCurrentOrientation = orientation;

        // ensure MediaController is not visible in portrait layout
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                super.hide();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                show();
                break;
        }
    }

    /**
     * Dismisses MediaController.
     */
    public void forceHide() {
        super.hide();
    }

    @Override
    public void show() {
        // Computed before super.show, because isShowing is already true afterwards and the fade
        // would never run.
        final boolean animate = !this.isShowing();

        // In portrait this call does nothing, which keeps the controller hidden until
        // setOrientation switches to landscape.
        if (mCurrentOrientation != Configuration.ORIENTATION_PORTRAIT) {
            try {
                super.show(DEFAULT_TIMEOUT);
            } catch (Exception e) {
                // If the window cannot be shown, progress is not refreshed and no animation is
                // started.
                return;
            }
            refreshProgress();
            mTimeShown = SystemClock.elapsedRealtime();

            if (animate) {
                // Posted to the view's message queue so the fade starts on a later pass, after
                // super.show has added the window.
                this.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mInAnimation != null) {
                            VideoController.this.startAnimation(mInAnimation);
                        }
                    }
                });
            }
            updatePausePlay();
        }
    }

    /**
     * Shows MediaController.
     */
    public void forceShow() {
        // Uses the platform's default timeout instead of DEFAULT_TIMEOUT and ignores orientation;
        // it also skips the progress refresh and the fade.
        super.show();
    }

    @Override
    protected void setChildrenDrawingCacheEnabled(boolean enabled) {
        // Dereferences the child views, so this must not run before makeControllerView has built
        // them.
        mProgress.setDrawingCacheEnabled(enabled);
        mEndTime.setDrawingCacheEnabled(enabled);
        mCurrentTime.setDrawingCacheEnabled(enabled);

        setDrawingCacheEnabled(enabled);
        super.setChildrenDrawingCacheEnabled(enabled);
    }

    /**
     * Each call inflates a fresh layout and reassigns every view field to the new views.
     */
    public View initControllerView() {
        return makeControllerView();
    }

    /**
     * Called indirectly by show() to build controll view
     */
    @Override
    protected View makeControllerView() {
        LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root layout params are not applied.
        View v = inflate.inflate(R.layout.video_controller, null);
        initControllerView(v);
        return v;
    }

    /**
     * Lives? Then disable seekbar and rewind button
     *
     * @param liveEnabled true if rewind/seekbar should be hidden instead, false showing them and hiding Live components instead
     */
    public void setLiveEnabled(boolean liveEnabled) {
        // Live mode hides every seeking element and shows only the live label; this needs the
        // controller view to exist already.
        mBtnRewind.setVisibility(liveEnabled ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(liveEnabled ? View.GONE : View.VISIBLE);
        mEndTime.setVisibility(liveEnabled ? View.GONE : View.VISIBLE);
        mCurrentTime.setVisibility(liveEnabled ? View.GONE : View.VISIBLE);
        mTxtLive.setVisibility(liveEnabled ? View.VISIBLE : View.GONE);
    }

    private void initControllerView(View v) {

        //prepare Play & Pause button
        mBtnPausePlay = (ImageView) v.findViewById(R.id.btn_pause);
        mBtnPausePlay.requestFocus();
        mBtnPausePlay.setOnClickListener(this);
        updatePausePlay();


        //Prepare Rewind button
        mBtnRewind = (ImageView) v.findViewById(R.id.btn_rewind);
        mBtnRewind.setOnClickListener(this);


        //prepare helper view to hide Controller on tap anywhere else
        View fillerView = v.findViewById(R.id.filler_view);
        fillerView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide this controller's on click outside of view listener
                if (event.getAction() == MotionEvent.ACTION_DOWN && isShowing()) {
                    // The 400 ms guard keeps a tap that arrives right after the controller appears
                    // from closing it at once; unhandled touches return false and pass through.
                    if (SystemClock.elapsedRealtime() - mTimeShown > 400L) {
                        hide();
                        return true;
                    }
                }
                return false;
            }
        });

        //prepare seekbar
        mProgress = (SeekBar) v.findViewById(R.id.seek_bar);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // The bar works in thousandths of the duration, and setProgress and onProgressChanged both
        // convert with this 1000 scale.
        mProgress.setMax(1000);
        // Restores the last stored progress, so a freshly inflated view starts where the previous
        // one left off.
        synchronized (sLastLock) {
            mProgress.setProgress(mLastProgress);
        }

        //initialize textfields
        mEndTime = (TextView) v.findViewById(R.id.txt_time_total);
        mCurrentTime = (TextView) v.findViewById(R.id.txt_time_current);
        mTxtLive = (TextView) v.findViewById(R.id.txt_live);
        synchronized (sLastLock) {
            if (mCurrentTime != null && mLastNonZeroTime != null) {
                mCurrentTime.setText(mLastNonZeroTime);
            }
            if (mEndTime != null && mLastNonZeroDuration != null) {
                mEndTime.setText(mLastNonZeroDuration);
            }
        }


        // stringForTime writes through this formatter into the builder, so it can only format
        // after the controller view has been built.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }

        // Only pausing notifies the listener; starting calls refreshProgress to restart the update
        // loop, since the handler stops rescheduling while the player is paused.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            if (mListener != null)
                mListener.onVideoControllerPause();
        } else {
            mPlayer.start();
            refreshProgress();
        }
        updatePausePlay();
    }

    protected void updatePausePlay() {
        if (mBtnPausePlay == null || mPlayer == null) {
            return;
        }

        mBtnPausePlay.setImageResource(mPlayer.isPlaying() ? R.drawable.btn_controls_pause : R.drawable.btn_controls_play);
        // The button is enabled when playback is paused, or when it is playing and the player
        // reports it can pause.
        mBtnPausePlay.setEnabled(!mPlayer.isPlaying() || mPlayer.canPause());
    }

    /**
     * Returns the player position in ms for the handler to align its next tick on. It returns 0
     * when there is no player, while the bar is being dragged, or when a call throws.
     */
    private int setProgress() {
        try {
            int position = 0;
            int duration = 0;

            if (mPlayer == null || mDragging) {
                return position;
            }

            position = mPlayer.getCurrentPosition();
            duration = mPlayer.getDuration();
            boolean dontUpdateCurrentTime = false;
            if (mProgress != null) {
                if (duration > 0) {
                    // use long to avoid overflow
                    long pos = (1000L * position) / duration;
                    // For example, if a drag started at progress 250 and the player now reports
                    // 251, the difference is within 2. The bar, the stored position and the
                    // current-time label then keep their earlier values.
                    if (Math.abs(((int) pos) - mLastTrackStartProgress) <= 2 && mLastTrackStartProgress >= 0) {
                        //seems we're still at the beginning of current track
                        //so we should replace current time with last known value
                        dontUpdateCurrentTime = true;
                    } else {
                        mProgress.setProgress((int) pos);
                        synchronized (sLastLock) {
                            mLastPosition = position;
                            mLastProgress = (int) pos;
                        }
                    }
                }
            }

            synchronized (sLastLock) {

                // The end label is rewritten even for a zero duration, as 00:00, but only a
                // positive duration is remembered.
                if (mEndTime != null) {
                    String strduration = stringForTime(duration);
                    mEndTime.setText(strduration);
                    if (duration > 0) {
                        mLastNonZeroDuration = strduration;
                    }
                }
                if (mCurrentTime != null && !dontUpdateCurrentTime) {
                    String strposition = stringForTime(position);
                    mCurrentTime.setText(strposition);
                    if (position > 0) {
                        mLastNonZeroTime = strposition;
                    }
                }
            }
            return position;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Negative input formats as 00:00. For example, 65,000 ms gives 01:05 and 3,725,000 ms gives
     * 1:02:05, because hours appear only when positive.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds;

        if (timeMs < 0) {
            totalSeconds = 0;
        } else {
            totalSeconds = timeMs / 1000;
        }

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter appends to the shared builder, so the builder must be cleared before each
        // format.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * isSpecial is ignored here; the two-argument form is the one subclasses can override to
     * change seeking.
     */
    protected void seekTo(int pos, boolean isSpecial) {
        //actually seek to position
        mPlayer.seekTo(pos);
    }

    protected void seekTo(int pos) {
        seekTo(pos, false);
    }


    /**
     * For example, at 95,000 ms rewinding 30,000 seeks to 65,000, while at 20,000 ms it seeks to
     * 0.
     */
    protected void rewind(int millis) {
        int currentPosition = mPlayer.getCurrentPosition();
        seekTo(currentPosition - millis < 0 ? 0 : currentPosition - millis);
    }

    protected int getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public void refreshProgress() {
        // Handled by mHandler on its looper, which runs setProgress and may schedule the next
        // tick.
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the controller visible for the whole drag;
            // onStopTrackingTouch restores DEFAULT_TIMEOUT.
            show(3600000);
            if (mProgress != null) {

                synchronized (sLastLock) {
                    // Remembers where the drag began, which lets setProgress ignore player reports
                    // that are still near this point.
                    mLastTrackStartProgress = mProgress.getProgress();
                }
            }

            mDragging = true;

            if (mListener != null)
                mListener.onVideoControllerSeekStart();

            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts the seekbar
            // and b) once the user is done dragging the thumb we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || mPlayer == null) {
                // We're not interested in programmatically generated changes to the progress bar's position.
                return;
            }

            long duration = mPlayer.getDuration();
            // For example, progress 500 with duration 200,000 gives 100,000. Progress 1000 gives
            // exactly the duration, which is then pulled back to duration minus 1000 ms.
            long newposition = (progress * duration) / 1000L;
            if (newposition >= duration) {
                newposition = duration - 1000;
            }
            //seek in whole seconds
            seekTo(1000 * (((int) newposition) / 1000));


            synchronized (sLastLock) {
                mLastProgress = progress;
                if (mCurrentTime != null) {
                    String position = stringForTime((int) newposition);
                    mCurrentTime.setText(position);
                    if (mListener != null)
                        mListener.onVideoControllerSeekChange(newposition);
                    if (newposition != 0) {
                        mLastNonZeroTime = position;
                    }
                }
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Clearing the flag first lets the setProgress call below read the player again.
            mDragging = false;

            synchronized (sLastLock) {
                mLastProgress = bar.getProgress();
            }

            // Ensure that progress is properly updated in the future, the call to show() does not guarantee this
            // because it is a no-op if we are already showing.
            setProgress();
            updatePausePlay();
            show(DEFAULT_TIMEOUT);

            if (mListener != null)
                mListener.onVideoControllerSeekEnd();

            // Now that the user has stopped dragging the thumb, we can allow the progress to be updated
            // by sending the appropriate message. Doing this will result in exactly one message queued up.
            refreshProgress();
        }
    };

    @Override
    public void onClick(View v) {
        // Showing first restarts the auto-hide timeout for any button press.
        show();
        switch (v.getId()) {
            case R.id.btn_pause:
                doPauseResume();
                break;
            case R.id.btn_rewind:
                rewind(DEFAULT_REWIND_MILLIS);
                break;
        }
    }

    /**
     * Disabling resets the bar to 0 and both labels to 00:00 and greys them out. Enabling only
     * restores the white text, and the next setProgress tick fills in the values.
     */
    public void setVideoControlsEnabled(boolean videoControlsEnabled) {

        mProgress.setEnabled(videoControlsEnabled);
        mBtnPausePlay.setEnabled(videoControlsEnabled);
        mBtnRewind.setEnabled(videoControlsEnabled);

        if (!videoControlsEnabled) {
            //reset progress and labels
            mProgress.setProgress(0);
            String time = stringForTime(0);
            mCurrentTime.setText(time);
            mEndTime.setText(time);

            //gray out labels
            mCurrentTime.setTextColor(getResources().getColor(R.color.white_soft));
            mEndTime.setTextColor(getResources().getColor(R.color.white_soft));

        } else {
            //set white text
            mCurrentTime.setTextColor(getResources().getColor(R.color.white));
            mEndTime.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Updated only when setProgress moves the bar; seeking from the bar changes mLastProgress but
     * not this position.
     */
    public int getLastValidPosition() {
        synchronized (sLastLock) {
            return mLastPosition;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the controller.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    int pos = setProgress();
                    IMediaPlayerControl player = mPlayer;
                    // The loop ends when the user is dragging, the controller is hidden, or
                    // playback has stopped; refreshProgress restarts it.
                    if (!mDragging && isShowing() && player != null && player.isPlaying()) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        // The delay runs to the next whole second; for example, position 12,345 ms
                        // waits 655 ms so the update lands at 13,000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };
}
