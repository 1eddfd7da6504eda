package com.renvato.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.renvato.R;
import com.renvato.api.model.Video;
import com.renvato.app.constants.Constants;
import com.renvato.app.dialog.AlertDialogFragment;
import com.renvato.app.fragment.listener.OnVideoFragmentStateChangeListener;
import com.renvato.app.fragment.video.VideoBrightcovePlayerFragment;
import com.renvato.app.fragment.video.VideoControllerInterface;
import com.renvato.app.fragment.video.VideoVimeoPlayerFragment;
import com.renvato.app.fragment.video.VideoYoutubePlayerFragment;

import java.util.ArrayList;

/**
 * Plays the video in "video", or the videos in "video_list" from the position in "video_id" on,
 * one after the other. Each plays in the player fragment of its subtype.
 */
public class VideoActivity extends BaseActivity implements OnVideoFragmentStateChangeListener {

	private static final String STATE_POSITION = "position";

	private ArrayList<Video> mVideos;
	private int mPosition;
	private View mTitlebar;
	private TextView mTxtTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		mTitlebar = findViewById(R.id.header);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);

		Video video = getIntent().getParcelableExtra("video");
		if (video != null) {
			mVideos = new ArrayList<Video>();
			mVideos.add(video);
		} else {
			mVideos = getIntent().getParcelableArrayListExtra("video_list");
			mPosition = getIntent().getIntExtra("video_id", 0);
		}

		// A recreated activity gets its player fragment back from the fragment manager.
		if (savedInstanceState == null) {
			showVideo();
		} else {
			mPosition = savedInstanceState.getInt(STATE_POSITION);
			setTitlebar((VideoControllerInterface) getSupportFragmentManager().findFragmentById(R.id.container));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, mPosition);
	}

	private void showVideo() {
		Video video = mVideos.get(mPosition);
		Fragment fragment;
		if (Constants.VIDEO_SUBTYPE_YOUTUBE.equals(video.getVideoSubtype())) {
			fragment = VideoYoutubePlayerFragment.newInstance(video);
		} else if (Constants.VIDEO_SUBTYPE_VIMEO.equals(video.getVideoSubtype())) {
			fragment = VideoVimeoPlayerFragment.newInstance(video);
		} else {
			fragment = VideoBrightcovePlayerFragment.newInstance(video);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

		// Each fragment holds the play back until its view exists.
		((VideoControllerInterface) fragment).play();
		setTitlebar((VideoControllerInterface) fragment);
		// The last player may have hidden the bar.
		setActionbarVisible(true);
	}

	private void setTitlebar(VideoControllerInterface player) {
		mTxtTitle.setText(player.getTitle());
		mTxtTitle.setCompoundDrawablesWithIntrinsicBounds(player.getDrawableResource(), 0, 0, 0);
	}

	@Override
	public void onPlaybackError() {
		showDialogFragment(AlertDialogFragment.newInstance(R.string.dialog_playback_error_title,
				R.string.dialog_playback_error_description, R.string.dialog_btn_close));
	}

	/**
	 * Goes on to the next video, if there is one.
	 */
	@Override
	public void onPlaybackComplete() {
		if (mPosition + 1 < mVideos.size()) {
			((VideoControllerInterface) getSupportFragmentManager().findFragmentById(R.id.container)).release();
			mPosition++;
			showVideo();
		}
	}

	@Override
	public void setActionbarVisible(boolean visible) {
		mTitlebar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
