package com.selratia.ensay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio553963 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Ids for the legacy managed dialogs: showDialog builds each once in onCreateDialog and
	 * refills it in onPrepareDialog. The progress dialog is shown first and is replaced by the
	 * info dialog when the lookup finishes.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG_TRACK_INFO = 3;

	/**
	 * Request codes passed to ActivityCompat.requestPermissions and kept in pendingRequestCode;
	 * setAsWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
	 * notification and alarm types of RingtoneManager. They equal the context menu group ids of
	 * the same actions, but onContextItemSelected passes them by name.
	 */
	static final int PLAYER_LIST_REQUEST_SET_AS_RINGTONE = 1;
	static final int PLAYER_LIST_REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
	static final int PLAYER_LIST_REQUEST_SET_AS_ALARM_SOUND = 3;

	/**
	 * -1 means not resolved yet; onCreate then reads it from AppUtils. It is passed to
	 * AppUtils.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

	/**
	 * Action and track index waiting on a permission answer, both -1 when nothing waits. They are
	 * set before a request goes out, read when the answer comes back in onRequestPermissionsResult
	 * or onActivityResult, and reset to -1 on the paths that finish or abandon the request.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText", and its equality with the no_track string decides in several places whether
	 * the title may be replaced or blanked.
	 */
	private String statusText;

	/**
	 * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
	 * parcelable and restored in onCreate, where it also marks that track info is being restored,
	 * and the progress dialog's cancel listener clears it to end the request.
	 */
	AudioItem trackInfoItem;
	/**
	 * Uri compared by isDifferentFromLastHtml: a live stream whose uri equals this value skips the
	 * metadata fetch and shows its info with an empty result. It is saved and restored under
	 * "LastBad7Html"; volatile makes a write on one thread visible to later reads on any other.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be up; its OK button and cancel listener clear it,
	 * and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown in the info dialog. fillTrackInfo sets all six, onPrepareDialog hides each of
	 * the five optional sections whose text is null or empty and replaces an empty title with
	 * track_has_no_title, and onSaveInstanceState keeps them so a recreated dialog shows the same
	 * values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, read from its ScrollView when state is saved
	 * while the dialog shows and applied again in onPrepareDialog; showTrackInfo resets it to 0
	 * for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Background task of the running info lookup, or null. Cancelling the progress dialog and
	 * onDestroy cancel it; showTrackInfo and stopTrackInfoLookup only drop the reference.
	 */
	ProgressTask infoTask;
	private View trackInfoView;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private CacheRequest cacheBinding;
	private boolean configChanging;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * At most one reconciliation task is kept: each cache broadcast cancels the previous one
	 * before starting a new one, and onStop cancels it.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Consumed by onServiceConnected or refreshPlaylistView once both the service and the playlist
	 * are ready; they may then play the first track, and clear the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the track arrays must be expanded by the playlist manager. It picks the manager
	 * path in onCreate, makes onStop save and onRestart reload the playlist, and is saved as
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved as
	 * "NeedRefreshAction".
	 */
	private boolean needsRefresh;
	private boolean startProgressWhenReady;
	/**
	 * Refresh item found in the last built options menu, or null once it was removed; the spinner
	 * methods expand or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * One Toast object is reused, so each new message is set on the same toast instead of creating
	 * another.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Switches for the context menu actions; each gates both adding the entry and acting on it.
	 * shareOptionVisible separately decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneOptionEnabled = true;
	private boolean notificationOptionEnabled = true;
	private boolean alarmOptionEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean shareOptionVisible = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Visibility the blink runnable applies next to the elapsed time; it flips on every call.
	 */
	private boolean blinkVisible = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Icon and text tints in ARGB; applyThemeColors replaces them from the toolbar theme. The
	 * shuffle and repeat indicators use the inactive tint when their mode is off and the active
	 * tint when it is on.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * Local variable to track binding state of the service to this activity.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until the connection reports back. Together with serviceBound it keeps
	 * onStart from binding twice and lets onStop unbind a connection that has not connected yet.
	 */
	private boolean serviceBinding = false;

	/**
	 * Created with the activity object, so it posts to the main thread's looper; the track-info
	 * paths use it to run dialog work after the current call has returned.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is checked once, when
	 * both the service and the playlist are ready, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Example: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio553963_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The toolbar colour is copied onto the music controls bar so both share one background, and
	 * the title colour becomes the active icon tint through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultTitleColor)
	{
		// -1 means no background colour was supplied, and the controls keep their background.
		if (defaultBackgroundColor != -1)
		{
			toolbarColor = defaultBackgroundColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(defaultTitleColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio553963_activity_title);

		// The controls bar is a ViewStub filled with the music_controls layout. NO_ID leaves the
		// inflated root with the id from its own layout instead of the stub's id; if nothing was
		// inflated the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only if not cached yet, and each click comes back to onClick,
		// which dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The list uses a vertical LinearLayoutManager; refreshPlaylistView attaches the adapter
		// later, once there is a playlist to show.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		boolean restoringTrackInfo;
		// On recreation the dialog texts, title and menu flags come from the bundle.
		// restoringTrackInfo becomes true when the info dialog was showing or a lookup was
		// pending.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent newIntent = getIntent();
		if (newIntent != null)
		{
			autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
			newIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, the activity decides the path itself: expandable arrays go to
		// the manager, anything else becomes a playlist right here.
		if (!Audio553963_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio553963_track_types, R.array.Audio553963_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// 86400000 ms is 24 * 60 * 60 * 1000, one day, passed as the manager's maximum
				// age; with track info showing or being restored a zero age is passed instead. The
				// answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				final long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A plain playlist is built synchronously from the four resource arrays, with
				// shuffle and repeat taken from the saved preferences and the class name as its
				// id, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio553963/playlist_996974_841869_553963";
				expander = expander.addTracks(this, R.array.Audio553963_track_files,
						R.array.Audio553963_track_titles, R.array.Audio553963_track_descriptions,
						R.array.Audio553963_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already busy, as after a recreation during loading, so nothing is
			// started here and the playlist stays null until its broadcast arrives. Only on first
			// creation are the flags recomputed; otherwise the restored ones stay.
			if (savedInstanceState == null) // activity being created
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio553963_track_types,
                        R.array.Audio553963_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio553963_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adParent = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adParent);

	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    	displayRotation = display.getRotation();

		// -1 makes applyThemeColors resolve the tint from the toolbar theme; onToolbarSwatchReady
		// may run it again with a real colour.
		applyThemeColors(-1);
	}

	/**
	 * -1 asks for the active colour from the toolbar theme attribute; if that attribute is not
	 * set, the previous active colour stays. The inactive colour is derived from the theme and the
	 * active one, or equals the active one without a theme. Transport icons and both times take
	 * the active tint; the shuffle and repeat indicators take the inactive one until their update
	 * methods mark an enabled mode.
	 */
	private void applyThemeColors(int color)
	{
        int attrTheme;
        if (color == -1)
        {
            attrTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrTheme != 0)
            {
                color = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, attrTheme));
                activeIconColor = color;
            }
        }
        else
            activeIconColor = color;
		inactiveIconColor = activeIconColor;

        attrTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrTheme != 0)
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrTheme), activeIconColor);

	    ImageView imageView = (ImageView)findViewById(R.id.play);
	    // SRC_IN keeps the icon's shape and replaces its colour with the tint.
	    if (imageView != null)
	    	imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

	    imageView = (ImageView)findViewById(R.id.pause);
	    if (imageView != null)
	    	imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeIconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeIconColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
	}

    /**
     * Called once per id by showDialog; the dialogs are then cached and refilled in
     * onPrepareDialog until removeDialog drops them. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
		ProgressDialog progress;
        AlertDialog.Builder builder;

        switch (id)
        {
	        case TRACK_INFO_DIALOG:
	        {
	    		LayoutInflater inflater = LayoutInflater.from(this);
	    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	    		builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Both dismiss paths clear the flag, so a later state save does not
							// record the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
	        	dlg = builder.create();
	        	break;
	        }
	        case PROGRESS_DIALOG_TRACK_INFO:
	        {
				// Indeterminate because the lookup reports no progress; it stays up until
				// showTrackInfo removes it or the user cancels.
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling clears trackInfoItem, so the request is neither saved nor
						// restarted after recreation.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG_TRACK_INFO);
						}
					}
				});
				dlg = progress;
	        	break;
	        }
        }

    	return dlg != null ? dlg : super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. The info dialog is filled from the stored fields; the progress
     * dialog starts the lookup, so showing it is what begins a request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
	    TextView textView;
	    ScrollView scrollView;

        super.onPrepareDialog(id, dialog);

        View headingView;
        View dividerView;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
        	if (showingTrackInfo && (trackInfoView != null))
        	{
	    		textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if (textView != null)
	    		{
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
	    				textView.setText(trackInfoTitle);
	    			else
	    				textView.setText(getString(R.string.track_has_no_title));
	    		}

	    		// Each optional section is a heading, a divider line and a text; all three are
	    		// shown when the value is non-empty and all three are gone otherwise, so no empty
	    		// heading is left. The album, year, stream and description sections below repeat
	    		// this pattern.
	    		headingView = trackInfoView.findViewById(R.id.artist_heading);
	    		dividerView = trackInfoView.findViewById(R.id.artist_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

	    		headingView = trackInfoView.findViewById(R.id.album_heading);
	    		dividerView = trackInfoView.findViewById(R.id.album_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

	    		headingView = trackInfoView.findViewById(R.id.year_heading);
	    		dividerView = trackInfoView.findViewById(R.id.year_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

	    		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

	    		headingView = trackInfoView.findViewById(R.id.description_heading);
	    		dividerView = trackInfoView.findViewById(R.id.description_line);
	    		textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView view = scrollView;
							scrollView.post(new Runnable()
							{
							    public void run()
							    {
							    	// Posted so the scroll runs after this call returns, once the
							    	// dialog has had a chance to lay out the new text;
							    	// trackInfoScrollY is read when the runnable runs.
							    	view.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				}
				else
				{
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (dividerView != null)
		    			dividerView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
            break;
        case PROGRESS_DIALOG_TRACK_INFO:
        	// The item is copied into a final local so the callbacks keep it after the
        	// trackInfoItem field is cleared.
        	final AudioItem trackItem = trackInfoItem;
        	if (trackItem != null)
        	{
        		// Live streams get metadata through MetadataFetchTask, unless their uri equals
        		// lastBadHtml; then the dialog is shown straight away with an empty result, which
        		// fillTrackInfo treats as having no stream section.
        		if (trackItem.type.isLiveStream())
        		{
        			if (isDifferentFromLastHtml(trackItem.uri))
        			{
	        			trackInfoItem = trackItem;
			        	MetadataFetchTask metadataTask = new MetadataFetchTask(
			        			new TrackInfoResultListener(this, trackItem));
			        	infoTask = metadataTask;
			        	metadataTask.execute(new String[] { trackItem.uri });
        			}
        			else
        				showTrackInfo(trackItem, DownloadResult.empty());
        		}
        		else
        		{
	        		trackInfoItem = trackItem;
		        	TrackInfoCallback tic = new TrackInfoCallback(this, trackItem);
		        	if (trackItem.isAsset())
		        	{
			        	AssetInfoTask assetTask = new AssetInfoTask(tic);
			        	infoTask = assetTask;
			        	try
			        	{
			        		// Asset paths are relative to the playlist folder: folder "music" and
			        		// uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the
			        		// uri alone.
			        		String path = trackItem.uri;
			        		String folder = playlist != null ? playlist.folder : null;
			        		if ((folder != null) && !"".equals(folder))
			        			path = folder + "/" + path;
			        		AssetFileDescriptor afd = getAssets().openFd(path);
			        		assetTask.execute(new AssetFileDescriptor[] { afd });
			        	}
			        	catch (IOException e)
			        	{
			        		// An asset that cannot be opened ends the request at once and posts
			        		// TrackInfoFallbackRunnable with the item instead of starting a task.
			        		e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
			        			handler.post(new TrackInfoFallbackRunnable(this, trackItem));
							}
			        	}
		        	}
		        	else
		        	{
			        	// Anything else is read from its uri by FileInfoTask; the file and asset
			        	// tasks report to the same kind of TrackInfoCallback.
			        	FileInfoTask fileTask = new FileInfoTask(tic);
			        	infoTask = fileTask;
			        	fileTask.execute(new String[] { trackItem.uri });
		        	}
        		}
        	}
        	else
        	{
        		// With no item to describe, the progress dialog is removed and an error shown in a
        		// posted runnable rather than from inside onPrepareDialog.
        		if (handler != null)
        		{
        			handler.post(new TrackInfoErrorRunnable(this));
        		}
        	}
        	break;
        default:
        	break;
        }
    }

    /**
     * Returns false for a null url and for one equal to lastBadHtml; with lastBadHtml still null,
     * any non-null url counts as different.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Each call applies blinkVisible and then flips it, so successive calls alternate the elapsed
     * time between shown and hidden; it is started when playback pauses.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Periodically updates the seek bar and elapsed time while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none, and the label then shows 0:00.
					// The runnable reposts itself every second only while the service is playing,
					// so the loop ends by itself once playback stops or pauses.
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Stopping alone could leave the label hidden halfway through a blink, so it is made visible
	 * explicitly.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * The share item is shown as an action with its icon when shareOptionVisible, and removed
     * otherwise. The refresh item is kept only when needsRefresh and remembered in refreshItem; a
     * spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible)
		{
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null)
	    	{
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
		}
		else
			menu.removeItem(R.id.share);

		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The mode is applied to the local playlist and to the service's playlist. The service's copy
	 * is shuffled only when there is no local playlist or its tracks differ from the local one's,
	 * so a copy with the same tracks is not shuffled a second time. The mode name is stored under
	 * "PLAYLIST_MODE", where getShuffleMode reads it back, and an optional toast confirms the
	 * change.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist == null || !playlist.hasSameTracks(this.playlist))
					playlist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is stored before the method
				// returns.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the inactive tint and SHUFFLE keeps the icon with
	 * the active tint; any other mode falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton == null)
			return;

		int color;
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				shuffleModeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;
			case SHUFFLE:
				color = activeIconColor;
				break;
			default:
				shuffleModeButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleModeButton.setColorFilter(
						inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleModeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service takes the mode through its setter and the local playlist through its field, and
	 * the name is stored under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK switches to the repeat-one icon and ALL_TRACKS
	 * keeps the repeat icon, both active; an unknown mode falls back to the inactive repeat icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast == null)
			return;

		toast.setText(text);
		toast.show();
	}

    /**
     * Radio entries in the two submenus are checked to match the stored modes: SEQUENTIAL checks
     * shuffle off and any other shuffle mode checks shuffle on; ONE_TRACK and ALL_TRACKS check
     * their own entries and any other repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem offItem;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				boolean shuffle = (mode == Playlist.ShuffleMode.SEQUENTIAL);
				offItem = submenu.findItem(shuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (offItem != null)
					offItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int radioButtonId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						radioButtonId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						radioButtonId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				offItem = submenu.findItem(radioButtonId);
				if (offItem != null)
					offItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position and playlist state are saved every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

		savePlaybackState();

		configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The audio service is bound with its START action and player type 0, guarded by the two flags
     * so a second start does not bind again. Each receiver is registered with the
     * LocalBroadcastManager only when its field is null, so a repeated onStart does not register
     * twice; onStop unregisters and clears them. refreshControls at the end shows the idle state
     * until the service connects.
     */
    @Override
	protected void onStart()
	{
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.selratia.ensay.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound so the cache menu entries and the sync task can reach it.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.ensay.broadcast.STATE_CHANGED");
		    filter.addAction("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.selratia.ensay.broadcast.POSITION_CHANGED");
		    filter.addAction("com.selratia.ensay.broadcast.TRACK_CHANGED");
		    filter.addAction("com.selratia.ensay.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null)
		    	broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.selratia.ensay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selratia.ensay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
		    IntentFilter filter = new IntentFilter("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
		    	broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			// The rows follow the cache: each of these broadcasts starts a sync task. STATUS_CHANGE
			// is left out: the sync task's own setStatus calls send it.
			IntentFilter filter = new IntentFilter("com.selratia.ensay.AudioCache.broadcast.LOADED");
			filter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.selratia.ensay.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.selratia.ensay.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.selratia.ensay.AudioCache.broadcast.DELETED");
			filter.addAction("com.selratia.ensay.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.selratia.ensay.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

        refreshControls();
	}

	/**
	 * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, the cache task is cancelled, both services are unbound, and each receiver is
	 * unregistered and its field cleared for the next onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio553963_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The time stops blinking and is left visible. A paused playback
		// blinks again when the service connects on the next start.
		stopBlinking();

		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The cached title and seek bar are dropped so the next refresh looks them up again; a
		// null trackTitleView also lets refreshControls rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Cancels a running info task and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

        trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Only expandable playlists are refreshed on return. The manager's stored status decides:
	 * EXPANDED re-runs the expansion, SAVED reloads the file with a maximum age of 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms, the same day onCreate uses; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio553963_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsThenSetAs.
     * If the permission is now granted and an action is pending, setAsWithPermission continues
     * with the storage check; if not, the pending action is dropped. The result always goes on to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == 50)
    	{
    		if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
    	}

    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * handled records whether this switch consumed the item; unhandled items go to the superclass,
     * and its false result is returned. The shuffle entries change the mode but leave handled
     * false, so they too reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
		boolean handled = false;
        switch (item.getItemId())
        {
	        case R.id.goto_current_track:
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
	        // Refresh saves the list position first, then re-expands the playlist from its
	        // resource arrays; the spinner runs until the manager reports back.
	        case R.id.refresh:
	        	savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			// The share text prefers what the service is playing: listening_to with its
			// now-playing text unless that is the no_track string, plus the item's uri after a
			// space when the item is remote. Without a loaded track the local current item is
			// used, and an empty text falls back to listening_to with the app name.
			case R.id.share:
			{
                String text = "";
		        if (audioService != null && audioService.isTrackLoaded())
		        {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackName);
                    AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
                        text += audioItem.uri;
					}
		        }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
					text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
				handled = true;
	        	break;
			}
	        // Stop goes to the service as an intent with its own stop action; without a bound
	        // service it is still reported as handled.
	        case R.id.stop:
	        {
	        	if (audioService != null)
	        	{
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        		startService(intent);
	        	}
	        	handled = true;
	        	break;
	        }
        }

		if (!handled)
			if (!super.onOptionsItemSelected(item))
				return false;

		return true;
    }

	/**
	 * Every dialog field is saved; the scroll offset is read from the dialog only while it is
	 * showing. trackInfoItem is written only when set, and onCreate reads a missing entry as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The request code says which sound type to set, and the track comes from pendingTrackIndex
	 * stored before the request. The pending values are cleared on every path, including the
	 * default one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PLAYER_LIST_REQUEST_SET_AS_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PLAYER_LIST_REQUEST_SET_AS_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PLAYER_LIST_REQUEST_SET_AS_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Each entry stores the track index as its item id and the action as its group id, which
	 * onContextItemSelected reads back. Track info is offered only for a real item, the ringtone
	 * entry only on devices with telephony, and the others only when their switches are on.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
	                                     int selectedItemIndex)
	{
        Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(selectedItemIndex))
        {
			AudioItem audioItem = playlist.getItem(selectedItemIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, selectedItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneOptionEnabled && hasTelephony())
				menu.add(1, selectedItemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationOptionEnabled)
				menu.add(2, selectedItemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmOptionEnabled)
				menu.add(3, selectedItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareOptionEnabled)
				menu.add(4, selectedItemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id holds the track index (see menu.add in onCreateItemContextMenu), and
		// the group id selects the action. Id -1 goes to the superclass.
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);

		Intent intent;
		boolean refresh;
		switch (item.getGroupId())
		{
			// Each set-as action first needs permission to write system settings; with it,
			// setAsWithPermission goes on to storage permission, and without it the settings
			// screen is offered and the action resumes in onActivityResult.
			case 1: // Ringtone
				if (ringtoneOptionEnabled)
				{
					if (canWriteSettings())
						setAsWithPermission(PLAYER_LIST_REQUEST_SET_AS_RINGTONE, itemIndex);
					else
						requestWriteSettingsThenSetAs(PLAYER_LIST_REQUEST_SET_AS_RINGTONE, itemIndex);
				}
				break;
			case 2: // Notification sound
				if (notificationOptionEnabled)
				{
					if (canWriteSettings())
						setAsWithPermission(PLAYER_LIST_REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
					else
						requestWriteSettingsThenSetAs(PLAYER_LIST_REQUEST_SET_AS_NOTIFICATION_SOUND, itemIndex);
				}
				break;
			case 3: // Alarm sound
				if (alarmOptionEnabled)
				{
					if (canWriteSettings())
						setAsWithPermission(PLAYER_LIST_REQUEST_SET_AS_ALARM_SOUND, itemIndex);
					else
						requestWriteSettingsThenSetAs(PLAYER_LIST_REQUEST_SET_AS_ALARM_SOUND, itemIndex);
				}
				break;
			case 4: // Share this item's link
				if (shareOptionEnabled)
				{
					// intent stays null when no item can be shared, and a toast says why; only a
					// built intent is started.
					intent = null;
					if (playlist != null)
					{
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                        	String listening = buildListeningText(audioItem);
                			if (listening.length() == 0)
                				listening = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
					}
					else
					{
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    	startActivity(intent);
				}
				break;
			case 6: // Track info
				if (playlist != null)
				{
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                    	// Setting trackInfoItem before showDialog is what makes onPrepareDialog
                    	// start the lookup for this item.
                    	audioItem.type.isLiveStream();
	                	trackInfoItem = audioItem;
	                	showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
				}
				break;
			// Download and play wraps a PLAY intent for the audio service in a PendingIntent that
			// the cache service can fire once the file is ready, and also carries a PendingIntent
			// that reloads the playlist file through the manager. Each PendingIntent gets a fresh
			// request code from RequestCodes.next(), because PendingIntents whose intents differ
			// only in extras and share a request code are treated as the same one. With the cache
			// service bound the download starts directly; otherwise the same data goes as a
			// DOWNLOAD intent.
			case 11: // Download and play
				if (playlist != null)
				{
                    AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
        				intent = new Intent("com.selratia.ensay.audio.action.PLAY", null, this, AudioService.class);
        				intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", itemIndex);
        				intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
        				if (currentPlaylist != null)
        					intent.putExtra("com.selratia.ensay.extra.PLAYLIST_ID", currentPlaylist.id);
        				intent.putExtra("com.selratia.ensay.extra.PLAYLIST_MANAGER_PREFIX", Audio553963_PlaylistManager.getActionPrefix());
        				if ((title != null) && !title.isEmpty())
        				{
        					intent.putExtra("com.selratia.ensay.extra.TITLE", title);
        				}
        				Intent loadIntent = Audio553963_PlaylistManager.createLoadIntent(this,
        						"Audio553963_playlist.json");
        				intent.putExtra("com.selratia.ensay.extra.PLAYLIST_LOAD_INTENT",
        						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
	        					this, requestCode, intent, 0);
                        if (autoPlayIntent == null)
                        {
                        	Toast.makeText(this, R.string.error_unable_to_start_audio_service,
	                    			Toast.LENGTH_LONG).show();
                        	return true;
                        }
                    	if (audioCacheService != null)
                    	{
                    		audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                    	}
                    	else
                    	{
							intent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", true);
							intent.putExtra("com.selratia.ensay.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
                    	}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only: the same two routes, with autoplay off and no PendingIntent.
			case 12: // Download
				if (playlist != null)
				{
                    AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
                    	if (audioCacheService != null)
                    	{
                    		audioCacheService.download(audioItem.uri);
                    	}
                    	else
                    	{
							intent = new Intent("com.selratia.ensay.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selratia.ensay.extra.AUTOPLAY", false);
							startService(intent);
                    	}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the entry does nothing and
			// still counts as handled.
			case 13: // Cancel
				if (playlist != null && (audioCacheService != null))
				{
                    AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
                		audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Play and stream share one path; playTrackAt hands the whole playlist to the service.
			case 14: // Play
			case 15: // Stream
        		playTrackAt(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this playlist and the chosen track is
			// its current one; the error count is reset and autoplay turned off before the intent
			// goes out.
			case 16: // Pause
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex)))
					{
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
				        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        		startService(intent);
					}
				}
				break;
			case 17: // Stop player
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex)))
					{
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
				        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        		startService(intent);
					}
				}
				break;
			// For the playing track the service seeks to 0 and the cached progress for its uri is
			// zeroed; for any other track only the cached progress is zeroed, which needs the
			// cache service. Rows are redrawn only when something changed.
			case 18: // Reset position
				refresh = false;
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemIndex)))
					{
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

                		if (audioCacheService != null)
                			audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						refresh = true;
					}
					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (adapter != null)
		            		adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy through the bound cache service, or by a DELETE intent when
			// it is not bound.
			case 19: // Delete download/file
				if (playlist != null)
				{
                    AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null)
					{
                		if (audioCacheService != null)
                		{
                			audioCacheService.deleteCache(audioItem.uri);
                		}
                		else
                		{
                			intent = new Intent("com.selratia.ensay.AudioCache.action.DELETE", null, getApplicationContext(),
                					AudioCacheService.class);
                			intent.putExtra("com.selratia.ensay.extra.FROM_URI", audioItem.uri);
                			startService(intent);
                		}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);

			String eventName = getAnalyticsEventName();
			String screenTitle = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Play first hands the local playlist to the service, then asks it to play the playlist's
	 * current index, or index 0 when there is no playlist.
	 */
	@Override
	public void onClick(View v)
	{
	    Intent intent;
		if (v != null)
	    switch (v.getId())
	    {
	        case R.id.play:
		        if (audioService != null)
		        {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
		        	intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
		            intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
		        	startService(intent);

					final String eventName = getAnalyticsEventName();
					final String screenTitle = getActivityTitleForAnalytics();
		        }
	        	break;
	        case R.id.pause:
		        if (audioService != null)
		        {
			        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        		startService(intent);
		        }
	        	break;
	        case R.id.stop:
		        if (audioService != null)
		        {
			        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        		startService(intent);
		        }
	        	break;
	        // When the service is playing this playlist it moves to the previous track itself;
	        // otherwise only the local selection moves and the rows are redrawn, without starting
	        // playback. Next below works the same way.
	        case R.id.prev:
		        if (isPlayingPlaylist())
		        {
			        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	        		startService(intent);
		        }
		        else if (playlist != null)
		        {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null)
	            		adapter.notifyDataSetChanged();
		        }
		        else
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	break;
	        case R.id.next:
		        if (isPlayingPlaylist())
		        {
			        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	        		startService(intent);
		        }
		        else if (playlist != null)
		        {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null)
	            		adapter.notifyDataSetChanged();
		        }
		        else
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	break;
	        case R.id.indicator_shuffle:
	        	// The shuffle button toggles between SEQUENTIAL and SHUFFLE, judged by the stored
	        	// mode, and confirms with a toast.
	        	Playlist.ShuffleMode shuffle = getShuffleMode();
	        	if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
		        {
		        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
		        }
		        else
		        {
		        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
		        }
	        	break;
	        case R.id.indicator_repeat:
	        	// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
	        	// announced by a toast.
	        	Playlist.RepeatMode repeat = getRepeatMode();
	        	switch (repeat)
	        	{
	        		case OFF:
	        		{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
	        			break;
	        		}
	        		case ONE_TRACK:
	        		{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
	        			break;
	        		}
	        		case ALL_TRACKS:
	        		{
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
	                    break;
	        		}
	        		default:
	        			break;
	        	}
	        	break;
	        default:
	        	break;
	    }
	}

	/**
	 * True when the bound service holds this activity's playlist as judged by isSamePlaylist,
	 * whether or not audio is actually playing; false with no service or no local playlist.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing = false;

		if (audioService != null)
		{
	        if (playlist != null)
	        {
       			if (playlist.isSamePlaylist(audioService.getPlaylist()))
       				playing = true;
	        }
		}

        return playing;
	}

	/**
	 * A named preferences file for the shuffle and repeat modes; the scroll position and player
	 * state use the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.selratia.ensay.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode by its enum name, SEQUENTIAL when nothing is stored; the fallbacks
	 * below apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, with OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Records the action and track first, since the answer may come back later through a dialog or
	 * onRequestPermissionsResult. Without storage permission it shows a rationale when the
	 * platform asks for one, or requests directly; in both cases it returns and the action waits.
	 * With the permission it acts at once and clears the pending values.
	 */
	private void setAsWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
											{
												// The request code is read from the field, because
												// the dialog answers after this method has returned.
												ActivityCompat.requestPermissions(Audio553963.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
												break;
											}
											case DialogInterface.BUTTON_NEGATIVE:
											default:
											{
												pendingRequestCode = -1;
												pendingTrackIndex = -1;
											}
										}
									}
								},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// We already have permission
		switch (requestCode)
		{
		case PLAYER_LIST_REQUEST_SET_AS_RINGTONE:
			setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PLAYER_LIST_REQUEST_SET_AS_NOTIFICATION_SOUND:
			setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PLAYER_LIST_REQUEST_SET_AS_ALARM_SOUND:
			setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this));
	}

	/**
	 * OK opens the system screen for this package's write-settings permission with request code
	 * 50, and its answer arrives in onActivityResult. Cancel, any other button or dismissing the
	 * dialog drops the pending action.
	 */
	private void requestWriteSettingsThenSetAs(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
						        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:com.selratia.ensay"));
						        startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},

				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; dismissal
	 * goes to the separate cancel listener.
	 */
	private void showPermissionRationale(String requestMessage,
										 DialogInterface.OnClickListener buttonListener,
			   							 DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder =
				new AlertDialog.Builder(
						this)
						.setMessage(requestMessage)
						.setPositiveButton(android.R.string.ok, buttonListener)
						.setNegativeButton(android.R.string.cancel, buttonListener)
						.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * is invalid, the item is a live stream, or a ringtone is asked for on a device without
	 * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type; its result returns as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int trackIndex, final int ringtoneType)
	{
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			externalStorageAvailable = true;

		if (!externalStorageAvailable)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.selratia.ensay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selratia.ensay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

	/**
	 * A missing TelephonyManager is counted as telephony; PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
	    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType)
	{
		String label;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

    /**
     * The local current index is set first. The item comes from the adapter, and without an
     * adapter or item nothing more happens. The service gets the playlist with autoplay off and a
     * PLAY intent for the index. Clearing trackTitleView makes the next refreshControls rewrite
     * the title; if the service is not bound yet, it is bound with the same intent and refreshed
     * on connection.
     */
    private void playTrackAt(int trackIndex)
	{
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem;
		audioItem = (adapter != null) ? adapter.getItem(
				trackIndex) : null;
        if (audioItem == null)
        {
        	return;
        }

    	if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.selratia.ensay.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound)
            {
                serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
			else
				refreshControls();
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is taken from the binder's reference; later steps still check
			// audioService for null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Controls are redrawn first; a paused playback of this playlist restarts the blinking
            // time.
            refreshControls();

            if (audioService != null)
            {
				if (isPlayingPlaylist())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.
							Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
            }

            // A service with no playlist or an empty one receives the local one. A service already
            // holding the same playlist keeps its instance, which the activity and adapter then
            // adopt so both share one current index and state. Any pending autoplay runs after
            // that, and the indicators are redrawn from the stored modes.
            if (Audio553963.this.playlist != null && audioService != null)
            {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (Audio553963.this.playlist.isSamePlaylist(audioPlaylist))
				{
					// Use the service's instance of the same playlist
                	Audio553963.this.playlist = audioPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    	adapter.setPlaylist(audioPlaylist);
				}

                if (autoPlayTrack >= 0)
                {
                	playTrackAt(autoPlayTrack);
                	autoPlayTrack = -1;
                	autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                	playTrackAt(0);
                	autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
	        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
	        serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio553963_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// cacheBinding is cleared when the cache service disconnects.
			cacheBinding = null;
		}
	};

	/**
	 * The adapter is created once, with this activity as click, item and context menu listener,
	 * and afterwards only given the new playlist. The list scrolls to the "listIndex" saved by
	 * savePlaybackState. Autoplay only interrupts an idle service: stopped, or paused on another
	 * playlist. For example, with the service paused on this same playlist, autoPlayTrack is
	 * cleared without playing.
	 */
	private void refreshPlaylistView()
    {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio553963));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0)
		{
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else if (autoPlayPending)
		{
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrackAt(0);
		}
		else
			return;

		autoPlayPending = false;
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause resets
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The request is marked finished at once, while the dialog swap is posted to the handler: the
	 * progress dialog is removed, the fields are filled, the scroll offset is reset and the info
	 * dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(PROGRESS_DIALOG_TRACK_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from the item and, for streams, its metadata.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		String shoutcast;
		// result is compared by reference with what DownloadResult.empty() returns, the value
		// passed when a stream's fetch was skipped. Example: title "Radio" with song title "Song"
		// becomes "Radio", two line separators, then "Song"; an empty song title leaves the title
		// alone.
		if (result != null && result != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			// The stream section has five lines: online or offline by whether status is non-zero,
			// current and unique listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set empty, so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the track-info request: the task and the pending item are cleared.
	 */
	void stopTrackInfoLookup()
	{
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Starts the next dialog at the top.
	 */
	void applyTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
		// The info dialog is built afresh for each track.
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the playlist is the same one.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				// The current track is carried over only when the service holds a different
				// instance that isSamePlaylist the new playlist. If the service's current index is -1 or
				// no longer points at its current item, the item is looked up in the new playlist,
				// first as an item and then by uri.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist
							.getItem(trackIndex), audioService.getCurrentItem())))
					{
						AudioItem trackFile = audioService.getCurrentItem();
						if (trackFile != null)
						{
							trackIndex = newPlaylist.indexOf(trackFile);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(trackFile.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist copies the service's playback state before the service switches
				// to it and its error count is reset.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * A Service started by this activity asynchronously forwards us
	 * broadcast intents that we process.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service is not playing this playlist, so they never
			// change this screen's controls.
			if (!isPlayingPlaylist())
				return;

			if ("com.selratia.ensay.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.selratia.ensay.extra.STATE");
				int playerType = intent.getIntExtra("com.selratia.ensay.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				// Preparing shows the pause button and zeroes the progress; Stopped zeroes it too
				// and blanks the title unless it already reads no_track; Playing refreshes all
				// controls, which posts the progress updater again; Paused starts the blinking
				// time. The rows are redrawn after each state change.
				switch (playbackState)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// onStop clears the cached seek bar, so it may need looking up again here.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                        setTrackTitle("");

						break;
					}

					case Playing:
					{
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}

					default:
						break;
				}

            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null)
            		adapter.notifyDataSetChanged();
				return;
			}

			if ("com.selratia.ensay.broadcast.POSITION_CHANGED".equals(action))
            {
				int seekPosition;
				// Positions are applied only when a seek bar is cached, with the same time format
				// as the progress updater.
				if (seekBar != null)
				{
					seekPosition = intent.getIntExtra("com.selratia.ensay.extra.SEEK_POSITION",
							0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				return;
            }

            if ("com.selratia.ensay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. While the service is stopped, a real title is
                // blanked unless the screen already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.selratia.ensay.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                	nowPlayingText = getString(R.string.no_track);
                else if (audioService != null)
                {
                	AudioService.PlaybackState state = audioService.getPlaybackState();
                	if (state == AudioService.PlaybackState.Stopped)
                	{
                		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
			        		nowPlayingText = "";
	                }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.selratia.ensay.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

            if ("com.selratia.ensay.broadcast.ERROR".equals(action))
			{
                // An error message replaces the title until the next title change.
                String message = intent.getStringExtra("com.selratia.ensay.extra.ERROR_MESSAGE");
               	if (message != null)
               		setTrackTitle(message);
				return;
			}
		}
	}

	/**
	 * Update indicators for currently-playing source.
	 */
	private void refreshControls()
	{
		// The seek bar is looked up on every call. With this playlist playing, its maximum is the
		// track duration and its progress the current position, and -1 from either shows 0:00. The
		// title is set from the service only when the view is not cached or shows nothing or
		// no_track, so a title already shown is kept. The progress updater is posted while
		// playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getCurrentPosition();

					String time;
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						time = TimeFormat.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
                        time = "0:00";
                    }
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
                    if (duration != -1)
                        time = TimeFormat.format(duration);
                    else
                        time = "0:00";
					setTotalTimeText(time);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// The listener is replaced on every refresh. Only user drags seek, and only while
				// the service plays this playlist; the time label follows the thumb whenever the
				// service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
						        if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle look: disabled bar, zero times, the no_track title, play button, no
				// blinking, and redrawn rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

				stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                	adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible when both exist; playing counts only when the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
	    isPlaying = isPlaying && isPlayingPlaylist();

	    if (playButton == null)
	        playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null)
	    {
    		if (isPlaying)
    	        playButton.setVisibility(View.GONE);
    		else
                playButton.setVisibility(View.VISIBLE);
	    }
	    if (pauseButton == null)
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
    		if (isPlaying)
    	        pauseButton.setVisibility(View.VISIBLE);
    		else
                pauseButton.setVisibility(View.GONE);
	    }
	}

	/**
	 * The views are looked up lazily and cached; a missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

    /**
     * Save important player options.
     */
    private void savePlaybackState()
    {
		// The first fully visible row is stored as "listIndex", 0 when none is fully visible, and
		// refreshPlaylistView scrolls back to it. The playlist's playback state and current index
		// are stored with it; nothing is saved before the layout manager exists.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null)
	        {
	            SharedPreferences.Editor ed = prefs.edit();
	            if (ed != null)
	            {
	                ed.putInt("listIndex", listIndex);
	                if (playlist != null)
	                {
			        	ed.putString("playerState", playlist.playbackState.name());
	                    ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
	                ed.commit();
	            }
	        }
		}
    }

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state and later
		// comparisons see the newest text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Brings each playlist item's cache entry in line with the cache files and the player. It
	 * reads the activity's fields from the background thread through the activity reference set
	 * before execute. Only whether any entry changed comes back to the UI thread.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio553963 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean recyclerUpdateNeeded = false;

			if (activity.playlist != null && (activity.audioCacheService != null))
			{
				boolean autoDelete = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playing is false and the current
                    // item is compared against AudioItem.empty().
                    AudioItem currentAudioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.matches(currentAudioItem);

						// A downloaded entry is kept only when CacheSettings.isEnabled(), its file
						// name is non-empty and the file exists at getCachedFilePath; otherwise
						// its downloaded flag is cleared. An entry in state DOWNLOADED without the
						// flag gets the flag when that check passes and state NONE when it fails.
						if (activity.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded)
							{
								boolean autoKeptElsewhere = autoDelete && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
								if (!autoKeptElsewhere)
								{
									activity.audioCacheService.setDownloaded(uri, false);
									recyclerUpdateNeeded = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean autoKeptElsewhere = autoDelete && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
								if (autoKeptElsewhere)
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {
									// Must not be marked "downloaded" when it isn't
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								recyclerUpdateNeeded = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto download on, queued cacheable non-stream items are
							// downloaded. A PLAYING or STREAMING state on an item that is not the
							// current track of this playlist becomes STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                            	if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                       				activity.audioCacheService.download(audioItem.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
							{
                                if (!playing || !isCurrent)
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    recyclerUpdateNeeded = true;
                                }
							}
						}
						// The current item's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged otherwise.
						if (playing)
						{
							if (isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									newState = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
									continue;
								activity.audioCacheService.setStatus(uri, newState);
								recyclerUpdateNeeded = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are checked, with the
					// same file rule; player states are left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
							continue;
						String uri = audioItem.uri;

						if (activity.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded)
							{
								boolean autoKeptElsewhere = autoDelete && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
								if (autoKeptElsewhere)
									continue;
								activity.audioCacheService.setDownloaded(uri, false);
							}
							else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}
							else
							{
								boolean autoKeptElsewhere = autoDelete && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName))).exists();
								if (autoKeptElsewhere)
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {
									// Must not be marked "downloaded" when it isn't
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							recyclerUpdateNeeded = true;
						}
					}
				}
			}

            return new Boolean(recyclerUpdateNeeded);
	    }

		@Override
		protected void onPostExecute(Boolean recyclerUpdateNeeded)
		{
			if (isCancelled())
			{
				return;
			}

			// Rows are redrawn only when some entry changed.
			if (recyclerUpdateNeeded)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
	    protected void onCancelled()
		{
		}
	}

	/**
	 * Any cache broadcast cancels the running reconciliation and starts a fresh one, so only the
	 * newest task's changes lead to a redraw.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows are redrawn, then the items' cache states are brought in line with the
			// cache.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio553963.this;
			cacheTask.execute();
		}
	}

	/**
	 * Tells the ringtone service's success broadcast from its error broadcast by action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean error = false;

			String action = intent.getAction();

			if ("com.selratia.ensay.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				error = false;
			}
			else if ("com.selratia.ensay.SetRingtoneService.ERROR".equals(action))
			{
				error = true;
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, overlay the stored repeat and
	 * shuffle modes, pass it to the service through updateServicePlaylist and show it. NOT_LOADED
	 * starts an expansion instead, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// samePlaylist is computed before the local playlist is replaced: true when the
				// service has no playlist or holds the previous local one. It can only be true
				// with a bound service, so the direct setPlaylist call below runs only with one.
				boolean samePlaylist = false;
				if (audioService != null)
                {
					samePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio553963_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back at once; the expanded one is not saved here,
					// as the expansion request asked the manager to save after expanding.
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

		            refreshControls();

		            if (audioService != null)
		            {
						if (isPlayingPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.
									Paused)
							{
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
		            }
				}
				return;
			}
			else if ("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			else if ("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = false;
				if (audioService != null)
                {
					samePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio553963_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshSpinner();
				return;
			}
			else if ("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else if ("com.selratia.ensay.Audio553963.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// An ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING leads to
				// an action, stopping the spinner.
				String status = intent.getStringExtra("com.selratia.ensay.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

    /**
     * The manager reads the playlist file with the given maximum age and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
		Intent intent = new Intent("com.selratia.ensay.Audio553963.PlaylistManager.action.LOAD", null,
				this, Audio553963_PlaylistManager.class);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME",
				"Audio553963_playlist.json");
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

	/**
	 * The playlist travels to the manager through its static setCurrentPlaylist rather than as an
	 * extra, so it is set before the service is started.
	 */
	private void savePlaylist()
	{
		// Save the playlist
		Intent intent = new Intent("com.selratia.ensay.Audio553963.PlaylistManager.action.SAVE", null,
				this, Audio553963_PlaylistManager.class);
		intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME",
				"Audio553963_playlist.json");
		Audio553963_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A playlist built without tracks carries the name, modes and id to the manager through
	 * setCurrentPlaylist, while the intent carries the four resource array ids and the file name;
	 * the expanded result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selratia.ensay.Audio553963.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio553963_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio553963/playlist_996974_841869_553963";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio553963_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio553963_track_files);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio553963_track_titles);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio553963_track_descriptions);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio553963_track_types);
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.FILENAME", "Audio553963_playlist.json");
        intent.putExtra("com.selratia.ensay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show progress until expansion complete
		startRefreshSpinner();
	}

	private void startRefreshSpinner()
	{
		// The spinner starts at once only when the refresh menu item already exists. Otherwise
		// startProgressWhenReady is set, and onCreateOptionsMenu starts the spinner once the item is
		// found. The flag is also saved as "StartProgressWhenActionReady", so the request survives
		// recreation.
		boolean create = (refreshItem != null);
		if (create)
			MenuItemCompat.expandActionView(refreshItem);

		startProgressWhenReady = !create;
	}

	/**
	 * Collapses the spinner if the item exists and cancels any start still waiting for the menu.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames = null;
		parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean reachable;
		reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	/**
	 * Builds the share text: the title, then in brackets whichever of album, artist and year are
	 * non-empty, comma-separated in that order. Example: title "Song", album "Best", artist "Band"
	 * and no year give "Song (Best, Band)". A remote item adds a space and its uri, and an item
	 * without a title uses its uri alone. The text is always wrapped in listening_to, so even a
	 * null item yields the format with an empty argument.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String listeningText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					String subTitle = title + " (";
					if (hasAlbum)
					{
						subTitle += album;
						if (hasArtist)
							subTitle += ", " + artist;
						if (hasYear)
							subTitle += ", " + year;
					}
					else if (hasArtist)
					{
						subTitle += artist;
						if (hasYear)
							subTitle += ", " + year;
					}
					else if (hasYear)
					{
						subTitle += year;
					}
					title = subTitle + ")";
				}
				listeningText = audioItem.isRemote()
						? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					listeningText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, listeningText);
	}
}
