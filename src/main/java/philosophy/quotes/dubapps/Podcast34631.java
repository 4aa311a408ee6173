/*
 * Shows a podcast episode list and drives playback and downloads for it through two bound
 * services: AudioService plays tracks and AudioCacheService keeps downloaded files and per-track
 * cache state. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes all of it, so every service field can be null outside that window and after a
 * disconnect. The playlist is either built directly from resource arrays or loaded and expanded by
 * a playlist-manager service that answers with broadcasts; each new list is redrawn and handed to
 * the audio service when that service already plays the same list. A background CacheSyncTask
 * matches cache entries to files on disk and to the player state. Row context menus and toolbar
 * actions become service intents, cache calls, share intents, ringtone requests behind permission
 * prompts, or a track-info dialog filled by asynchronous resolvers.
 */
package philosophy.quotes.dubapps;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Row taps and context-menu requests arrive from PlaylistAdapter through the two adapter listener
 * interfaces, and the player buttons arrive through onClick.
 */
public class Podcast34631 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener
{
	/**
	 * Taken from the binder in audioConnection and set to null in onDestroy; it is null until the
	 * first bind completes.
	 */
	private AudioService audioService;
	/**
	 * Taken from the binder in cacheConnection and set back to null in onStop when the cache
	 * binding is released.
	 */
	private AudioCacheService audioCacheService;
	String trackInfoTitle;
	/**
	 * Item whose details the loading dialog is fetching. It is saved in the instance state, so a
	 * recreated activity shows the loading dialog again and restarts the lookup; results and
	 * cancels clear it.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task that is running, kept so that cancelling the loading dialog or onDestroy can
	 * stop it.
	 */
	TrackTask currentLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last error text from the audio service, shown in the track-title view and saved in the
	 * instance state.
	 */
	private String statusText;
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Ringtone request waiting on a permission answer: the type is 1, 2 or 3 for ringtone,
	 * notification or alarm sound, and the index is the row. A value of -1 in both fields means no
	 * request is waiting.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from preferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * A single toast reused by setRepeatMode, so quick repeated taps change its text instead of
	 * creating a new toast each time.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested becomes true as soon as bindService is called, and serviceBound becomes
	 * true only when onServiceConnected runs. onStop unbinds when either flag is set, so a bind
	 * that has not yet completed is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Static, so its value is shared by every instance; when false the context menu offers no
	 * download entries.
	 */
	private static boolean downloadMenuEnabled = true;
	/**
	 * These three flags must be true before the ringtone, notification or alarm menu groups do
	 * anything in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the share entry of the row context menu; shareMenuEnabled decides whether
	 * the toolbar share item is pinned or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; the
	 * resolver callbacks use it before they touch dialogs or views.
	 */
	private final Handler handler = new Handler();

	// display rotation when the activity was created
	private int initialRotation = -1;

	/**
	 * Static and shared by all instances; isParentReachable asks it whether a parent screen can be
	 * navigated to.
	 */
	private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync task is kept; each new start cancels the previous one, and onStop cancels
	 * it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean retainingInstance;
	/**
	 * needRefreshAction keeps the toolbar refresh item. progressWhenReady records that a spinner
	 * was requested before the menu item existed, so onCreateOptionsMenu starts it later.
	 * playlistExpandable means the list goes through the playlist manager instead of being built
	 * directly from the arrays.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	private boolean playlistExpandable;
	private AudioCacheApi cacheSnapshot;
	private boolean audioCacheBound;
	private boolean audioCacheRequested;
	/**
	 * Row to play once the service is available, read from the launch intent; -1 means none.
	 * autoPlayPending instead asks for row 0.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Group ids tell onContextItemSelected which action a context entry stands for, while each
	 * entry's item id carries the row index it was created for.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_SHOW_DATA = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Wraps createPlayIntent in a service PendingIntent with no flags. Callers pass a fresh code
	 * from RequestCodes.next(), because the platform treats two pending intents with the same code
	 * and an equal intent as the same one and ignores differing extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String titleForAnalytics, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, titleForAnalytics);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent for AudioService: the row index, player type 2, the playlist id when a
	 * list exists, the playlist-manager action prefix, an optional title, and a pending LOAD
	 * intent for the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String titleForAnalytics)
	{
		Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the same value this activity assigns to audioService.playerType
		// wherever it hands over its list.
		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast34631_PlaylistManager.getActionPrefix());

		// The title extra is added only for a non-null, non-empty string.
		if (titleForAnalytics != null && !titleForAnalytics.isEmpty())
		{
			intent.putExtra("philosophy.quotes.dubapps.extra.TITLE", titleForAnalytics);
		}

		Intent loadIntent = Podcast34631_PlaylistManager.createLoadIntent(context, "Podcast34631_playlist.json");
		// The nested pending intent also gets its own fresh request code, so it is not merged with
		// one created earlier.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	// builds the "listening to" text used when sharing an item
	private String describeItem(AudioItem item)
	{
		// Stays empty when item is null or has neither a title nor a uri, and an empty result
		// makes the method return an empty string instead of the formatted text.
		String describedName = "";

		if (item != null)
		{
			String name = item.title;

			if (name != null && name.length() > 0)
			{
				describedName = name;

				String album = item.album;
				String artist = item.artist;
				String year = item.pubDate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					// Example: title "Ep 1", album "A", artist "B" and a year give "Ep 1 (A, B,
					// <formatted date>) <uri>". With no title, only the uri is used. With neither,
					// the result is empty.
					describedName += " (";

					// The album leads, and the artist and date each follow after a comma. Without
					// an album the artist leads and the date follows, and a date alone fills the
					// parentheses by itself.
					if (hasAlbum)
					{
						describedName += album;

						if (hasArtist)
						{
							describedName += ", " + artist;
						}

						if (hasYear)
						{
							// pubDate is parsed into a Date and shown as a date with an
							// abbreviated month, formatted for the device locale by DateUtils.
							Date date = DateParser.parse(year);

							describedName += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasArtist)
					{
						describedName += artist;

						if (hasYear)
						{
							Date date = DateParser.parse(year);

							describedName += ", " + DateUtils.formatDateTime(this,
									date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);

						describedName += DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}

					describedName += ")";
				}

				// A space always separates the title block from the uri that follows it.
				if (describedName.length() > 0)
				{
					describedName += " ";
				}

				describedName += item.uri;
			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					describedName = item.uri;
				}
			}
		}

		// The built text is wrapped in the listening_to format string only when it is non-empty.
		return describedName.length() > 0 ? getString(R.string.listening_to, describedName) : "";
	}

	// sets a track as ringtone, notification or alarm sound once storage permission is granted
	private void setRingtoneWithPermission(final int type, int trackIndex)
	{
		// The request is recorded first because onRequestPermissionsResult receives only the
		// request code, which is the type here, and must find the row again through
		// pendingTrackIndex.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!havePermission)
		{
			// When the platform says a rationale should be shown, a confirm dialog explains the
			// request first. OK asks for the permission, and Cancel or dismissing the dialog
			// clears the waiting request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is read from the field at click time, so it is
								// whatever type is waiting at that moment.
								ActivityCompat.requestPermissions(Podcast34631.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// The permission is already held, so the type maps straight to a RingtoneManager type:
			// 1 is ringtone, 2 notification and 3 alarm. Any other type does nothing, but the
			// waiting request is still cleared below.
			switch (type)
			{
				case 1:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Applies the mode to the service and to the local list, stores its name under REPEAT_MODE in
	 * a private preferences file, and shows message only when it is non-empty. The options-menu
	 * paths pass null, so they change the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (Podcast34631.this.playlist != null)
		{
			Podcast34631.this.playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getSharedPreferences("philosophy.quotes.dubapps.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously and returns once the value is stored.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				// The toast is created once with empty text and then only has its text replaced,
				// which keeps one toast on screen.
				if (toast == null)
				{
					toast = Toast.makeText(Podcast34631.this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from the last uri recorded in lastBad7Html. A null
	 * uri gives false, so no station lookup is started for it.
	 */
	private boolean isNotLastBad7Html(String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the path the cache service gives for that name. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean cachedFileExists(String filename)
	{
		return this.audioCacheService != null && filename != null && filename.length() > 0
				&& new File(this.audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Lower-cases the fixed word and appends a suffix, which always gives podcast_event.
	 */
	private static String eventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Runs when the AudioService bind completes. It either adopts the service's list or hands over
	 * its own, starts a cache sync, and performs any auto-play that had to wait for a service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			Podcast34631.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Podcast34631.this.serviceBound = true;

			if (Podcast34631.this.playlist != null)
			{
				if (Podcast34631.this.audioService != null)
				{
					Playlist servicePlaylist = Podcast34631.this.audioService.getPlaylist();

					// A non-empty service list is taken over only when it is the same playlist, so
					// its current index and state carry over; a different list is left playing
					// untouched.
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// service already has a playlist; take it over if it is the same one as ours
						if (Podcast34631.this.playlist.isSamePlaylist(servicePlaylist))
						{
							// From here the activity, the service and the adapter share one
							// Playlist object, so an index change made by any of them is seen by
							// the others.
							Podcast34631.this.playlist = servicePlaylist;

							Podcast34631.this.audioService.playerType = 2;
							Podcast34631.this.audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter) Podcast34631.this.recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else    // service has no playlist loaded; load up local one
					{
						// The service has no list or an empty one, so the locally built list is
						// handed to it.
						Podcast34631.this.audioService.setPlaylist(Podcast34631.this.playlist);
						Podcast34631.this.audioService.playerType = 2;
						Podcast34631.this.audioService.setActive(true);
					}

					// Each sync creates a new task, since an AsyncTask can be executed only once.
					// The one it replaces is cancelled first, as onStop could no longer reach it.
					if (Podcast34631.this.cacheSyncTask != null)
					{
						Podcast34631.this.cacheSyncTask.cancel(true);
					}

					Podcast34631.this.cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
					{
						Podcast34631.this.cacheSyncTask.execute(new Void[0]);
					}

					// The launch-intent row is played once and then reset, so a later reconnect
					// does not start it again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Rebuilds the options menu so that the goto_current_track item reflects whether the
			// service now holds this list.
			Podcast34631.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Podcast34631.this.serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service bind completes. It loads the cache files, reactivates the player
	 * if it holds this list, gives the adapter cache access and starts a new sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			final AudioCacheService audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast34631.this.audioCacheService = audioCacheService;
			Podcast34631.this.audioCacheBound = true;

			// selectFile runs before loadAndMerge, the same order onStart uses when the binding is
			// already live.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast34631_cache.dat");

			if (Podcast34631.this.audioService != null)
			{
				if (Podcast34631.this.playlist != null)
				{
					// The audio service is reactivated only when it plays this activity's list.
					if (Podcast34631.this.playlist.isSamePlaylist(Podcast34631.this.audioService.getPlaylist()))
					{
						Podcast34631.this.audioService.setActive(true);
					}
				}
			}

			// give the adapter access to the cache
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast34631.this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheApi(audioCacheService);
			}

			if (Podcast34631.this.cacheSyncTask != null)
			{
				Podcast34631.this.cacheSyncTask.cancel(true);
			}

			Podcast34631.this.cacheSyncTask = new CacheSyncTask();

			if (cacheSyncTask != null)
			{
				Podcast34631.this.cacheSyncTask.execute(new Void[0]);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Podcast34631.this.audioCacheBound = false;
			// The adapter loses cache access, so rows no longer read download or play state until
			// the next bind.
			Podcast34631.this.cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCacheApi(null);
			}
		}
	};

	// Turn the currentTime View on and off to act as blink indicator
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each run flips the flag, so the time text is shown on one tick and hidden on the
				// next.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the row is
	 * valid, the item is not a live stream, and for TYPE_RINGTONE that the device has telephony.
	 * Each failed check shows a long toast, and only when all pass is SetRingtoneService started
	 * with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				// An out-of-range row gives a null item, which ends in the could-not-get-item
				// toast.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value; setAsRingtone passes only those three.
	 */
	private String ringtoneTypeName(int type)
	{
		int id;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item exists, its action view becomes the progress layout. Otherwise
	 * progressWhenReady is set, and onCreateOptionsMenu calls this again once the item has been
	 * found.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared in both cases, so a spinner requested earlier does not appear
	 * later.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the age limit through; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while restoring
	 * the info dialog and one day otherwise, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent load = new Intent("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.action.LOAD", null, Podcast34631.this, Podcast34631_PlaylistManager.class);
		load.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast34631_playlist.json");
		load.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(load);
	}

	/**
	 * The intent carries only the file name; the list itself goes to the manager through the
	 * static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.action.SAVE", null, Podcast34631.this, Podcast34631_PlaylistManager.class);
		save.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast34631_playlist.json");
		Podcast34631_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Redraws all rows on STATUS_CHANGE, toasts when a file of this list is deleted, restarts the
	 * sync and redraws when either of this activity's cache files is LOADED, and toasts ERROR
	 * texts. DOWNLOADED, ALREADY_IN_CACHE and CANCELLED change nothing on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (Podcast34631.this.playlist != null)
					{
						Podcast34631.this.playlist.indexOf(uri);
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (Podcast34631.this.playlist != null)
					{
						if (Podcast34631.this.playlist.indexOf(uri) != -1)
						{
							Toast.makeText(Podcast34631.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");

				// Only the shared cache file and this activity's own file count; LOADED broadcasts
				// for other files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34631_cache.dat")))
				{
					if (Podcast34631.this.cacheSyncTask != null)
					{
						Podcast34631.this.cacheSyncTask.cancel(true);
					}

					Podcast34631.this.cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
					{
						Podcast34631.this.cacheSyncTask.execute(new Void[0]);
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast34631.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("philosophy.quotes.dubapps.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the service is playing this activity's list. State changes
	 * redraw rows, position changes move the seek bar and the time text, and errors go to
	 * showStatusText.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!Podcast34631.this.isPlayingCurrentPlaylist())
			{
				// event is for other player, so ignore
				return;
			}

			if ("philosophy.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("philosophy.quotes.dubapps.extra.STATE");
				intent.getIntExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
			{
				// update seek bar position
				if (Podcast34631.this.seekBar == null)
				{
					// The views are looked up again when needed because onStop clears seekBar; a
					// missing position extra counts as 0.
					Podcast34631.this.seekBar = (SeekBar) Podcast34631.this.findViewById(R.id.seekbar);
				}

				if (Podcast34631.this.seekBar != null)
				{
					int position = intent.getIntExtra("philosophy.quotes.dubapps.extra.SEEK_POSITION", 0);
					Podcast34631.this.seekBar.setProgress(position);

					if (Podcast34631.this.currentTimeView == null)
					{
						Podcast34631.this.currentTimeView = (TextView) Podcast34631.this.findViewById(R.id.time_current);
					}

					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormat.formatTime(position));
					}
				}
			}
			else if ("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("philosophy.quotes.dubapps.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");

				if (message != null)
				{
					Podcast34631.this.showStatusText(message);
				}
			}
		}
	}

	/**
	 * Handles playlist-manager results. A loaded or expanded list replaces the current one, a
	 * failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service exists and either holds no list or holds the same playlist
				// as the current one. It is computed before the field is replaced, so the
				// comparison uses the old list.
				boolean keepPlaying = Podcast34631.this.audioService != null &&
						(Podcast34631.this.audioService.getPlaylist() == null || Podcast34631.this.audioService.getPlaylist().isSamePlaylist(Podcast34631.this.playlist));
				// A new list always starts with repeat OFF and keeps the current shuffle mode, and
				// both are read before the swap.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast34631.this.currentShuffleMode();
				Playlist newPlaylist = Podcast34631_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Podcast34631.this.playlist = newPlaylist;
					Podcast34631.this.playlist.repeatMode = repeatMode;
					Podcast34631.this.playlist.shuffleMode = shuffleMode;
					// Carries the service's track and state into the new list and hands it over,
					// then redraws the rows and writes the list back to the JSON file.
					adjustStateBeforePlayListUpdate(Podcast34631.this.playlist);
					Podcast34631.this.refreshAdapter();
					Podcast34631.this.savePlaylist();

					if (keepPlaying)
					{
						Podcast34631.this.audioService.setPlaylist(Podcast34631.this.playlist);
						Podcast34631.this.audioService.playerType = 2;
					}

					Podcast34631.this.supportInvalidateOptionsMenu();
				}
			}
			else if ("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the list is rebuilt through an EXPAND request.
				Podcast34631.this.reloadPlaylist();
			}
			else if ("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean keepPlaying = Podcast34631.this.audioService != null &&
						(Podcast34631.this.audioService.getPlaylist() == null || Podcast34631.this.audioService.getPlaylist().isSamePlaylist(Podcast34631.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Podcast34631.this.currentShuffleMode();
				Playlist newPlaylist = Podcast34631_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Podcast34631.this.playlist = newPlaylist;
					Podcast34631.this.playlist.repeatMode = repeatMode;
					Podcast34631.this.playlist.shuffleMode = shuffleMode;
					adjustStateBeforePlayListUpdate(Podcast34631.this.playlist);
					Podcast34631.this.refreshAdapter();

					// There is no save here, since reloadPlaylist's EXPAND request already asks
					// the manager to save after expanding.
					if (keepPlaying)
					{
						Podcast34631.this.audioService.setPlaylist(Podcast34631.this.playlist);
						Podcast34631.this.audioService.playerType = 2;
					}

					Podcast34631.this.supportInvalidateOptionsMenu();
				}

				// The spinner stops whether or not a new list arrived.
				Podcast34631.this.stopRefreshProgress();
			}
			else if ("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("philosophy.quotes.dubapps.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is
					// stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							Podcast34631.this.stopRefreshProgress();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread and walks every row of the list. Entries whose file is gone lose
	 * their downloaded mark, queued items get their download started, play states left on items
	 * other than the current one become STOPPED, and the current item takes the player's state. It
	 * returns whether anything changed, so the rows are redrawn only once at the end.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean playlistUpdated = false;

			if (Podcast34631.this.playlist != null && Podcast34631.this.audioCacheService != null)
			{
				// With external storage unavailable, checkFiles is false, so every saved entry
				// counts as missing and is marked not downloaded.
				boolean checkFiles = StorageUtils.isExternalStorageAvailable();
				// Queued downloads are restarted only when this is true.
				boolean allowDownloads = StorageUtils.isQueuedDownloadAllowed();

				if (Podcast34631.this.audioService != null)
				{
					boolean keepPlaying = Podcast34631.this.playlist.isSamePlaylist(Podcast34631.this.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item, and the current-item branches below are gated by keepPlaying.
					AudioItem currentItem = keepPlaying ? Podcast34631.this.audioService.getCurrentItem() : AudioItem.empty();
					int count = Podcast34631.this.playlist.size();

					// A cancelled task stops between rows; AsyncTask then calls onCancelled
					// instead of onPostExecute, so a partial pass redraws nothing.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = Podcast34631.this.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// item in cache?
							if (Podcast34631.this.audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = Podcast34631.this.audioCacheService.getItem(uri);

								// A saved entry whose file is missing is marked not downloaded. An
								// unsaved entry in DOWNLOADED state is confirmed as downloaded
								// when its file exists and reset to NONE otherwise, and that
								// branch always sets the changed flag.
								if (cacheItem.saved)
								{
									if (!(checkFiles && cachedFileExists(cacheItem.fileName)))
									{
										// cached file is missing; mark as not downloaded
										Podcast34631.this.audioCacheService.setDownloaded(uri, false);
										playlistUpdated = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (checkFiles && cachedFileExists(cacheItem.fileName))
									{
										Podcast34631.this.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										Podcast34631.this.audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}

									playlistUpdated = true;
								}

								CacheItem.CacheStatus state = cacheItem.status;

								// A QUEUED item is passed to downloadIfNeeded only when queued
								// downloads are allowed and the item is downloadable and not live.
								if (allowDownloads && state == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										Podcast34631.this.audioCacheService.downloadIfNeeded(item.uri, false);
									}
								}
								else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
								{
									// Only the player's current item may stay PLAYING or
									// STREAMING; the same state on any other row becomes STOPPED.
									if (!(keepPlaying && isCurrentItem))
									{
										// not the playing item; mark as stopped
										Podcast34631.this.audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
										playlistUpdated = true;
									}
								}
							}

							// The current item's cache state follows the player: playing gives
							// STREAMING or PLAYING, paused gives PAUSED, and any other player
							// state leaves the entry as it is.
							if (keepPlaying && isCurrentItem)
							{
								// make cache state match the state of the audio player
								if (Podcast34631.this.audioService.isPlaying())
								{
									if (Podcast34631.this.audioService.isStreaming())
									{
										Podcast34631.this.audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										Podcast34631.this.audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
									}

									playlistUpdated = true;
								}
								else if (Podcast34631.this.audioService.isPaused())
								{
									Podcast34631.this.audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
									playlistUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// no audio service; only check the downloaded files
					int count = Podcast34631.this.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = Podcast34631.this.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							// item in cache?
							if (Podcast34631.this.audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = Podcast34631.this.audioCacheService.getItem(uri);
								boolean updateRow = false;

								if (cacheItem.saved)
								{
									if (!(checkFiles && cachedFileExists(cacheItem.fileName)))
									{
										// cached file is missing; mark as not downloaded
										Podcast34631.this.audioCacheService.setDownloaded(uri, false);
										updateRow = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (checkFiles && cachedFileExists(cacheItem.fileName))
									{
										Podcast34631.this.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										Podcast34631.this.audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}

									updateRow = true;
								}

								if (updateRow)
								{
									playlistUpdated = true;
								}
							}
						}
					}
				}
			}

			return playlistUpdated;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean playlistUpdated)
		{
			// Runs on the main thread; a single notifyDataSetChanged covers every row changed in
			// the pass.
			if (!isCancelled())
			{
				if (playlistUpdated)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps in the list and
	 * cache. It then restores the saved scroll position and handles a waiting auto-play. For
	 * example, with autoPlayTrack 3 and the service paused on another list, row 3 is played; with
	 * the service playing, nothing starts, but autoPlayTrack is still reset to -1.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(Podcast34631.this, Podcast34631.this, Podcast34631.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast34631);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);

					// A null cache service leaves the adapter's current cache api in place.
					if (audioCacheService != null)
					{
						adapter.setCacheApi(audioCacheService);
					}
				}
			}

			restoreListPosition();

			if (this.playlist != null && this.audioService != null)
			{
				if (this.autoPlayTrack >= 0)
				{
					Playlist servicePlaylist = this.audioService.getPlaylist();
					boolean inSameList = this.playlist.isSamePlaylist(servicePlaylist);

					if (this.audioService.isPreparing() || (this.audioService.isPaused() && (!inSameList)))
					{
						playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				}
				else if (this.autoPlayPending)
				{
					Playlist servicePlaylist = this.audioService.getPlaylist();
					boolean inSameList = this.playlist.isSamePlaylist(servicePlaylist);

					if (this.audioService.isPreparing() || (this.audioService.isPaused() && (!inSameList)))
					{
						playTrack(0);
					}
				}

				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * While the service is playing, it reposts itself on the seek bar every 1000 ms so the bar and
	 * time text follow playback, and it stops reposting on the first run after playback ends. A
	 * position of -1 shows the time as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (Podcast34631.this.seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);

						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormat.formatTime(position));
						}
					}
					else
					{
						seekBar.setProgress(position);

						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}

						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}

					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * getPreferences is private to this activity, and a missing listIndex scrolls to the top.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible and the layout
	 * manager returns -1, together with the playlist's state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// carries the service's current track and state over to a newly loaded playlist
	private void adjustStateBeforePlayListUpdate(Playlist newPlaylist)
	{
		// Returns at once unless both a service and a new list exist.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.reset();

				// When the service list differs from the current one, it must at least be the same
				// playlist as the new list; otherwise the method returns early, and the service
				// keeps its own list without being handed the new one.
				if (!servicePlaylist.equalsPlaylist(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is trusted only when its item matches the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an object and then by uri. For example, if the service sits at index 5
					// but its item is now row 2 of the new list, row 2 becomes current. When the
					// item is not found, the new list keeps its own index.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
					{
						AudioItem item = this.audioService.getCurrentItem();

						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The playback state is copied from the service whenever it holds a list, and the
				// new list then goes to the service in every case that reaches this point.
				newPlaylist.state = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Uses the local list's mode first, then the service's mode, and SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else
			{
				if (this.audioService != null)
				{
					mode = this.audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * True only when both the service and a local list exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return this.audioService != null && (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Builds a list with the name, MANUAL mode, the current shuffle mode and repeat OFF but
	 * without the resource arrays, and stores it in the manager. It then asks the manager to
	 * EXPAND it from the four resource arrays and save the result to the JSON file. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void reloadPlaylist()
	{
		Intent reloadIntent = new Intent("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast34631_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast34631/podcast_playlist_4";
		builder.type = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = "philosophy.quotes.dubapps.Podcast34631_Episode";
		Playlist newPlaylist = builder.build();
		Podcast34631_PlaylistManager.setCurrentPlaylist(newPlaylist);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34631_track_files);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34631_track_titles);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34631_track_descriptions);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34631_track_types);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast34631_playlist.json");
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(reloadIntent);
		startRefreshProgress();
	}

	@Override
	public void onEpisodeOpen(int trackIndex)
	{
		// Negative rows are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		Intent episodeIntent = new Intent(this, Podcast34631_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen reads the list from the manager, so it is stored there before the
		// intent is passed to AdLoader.loadInterstitial inside DelayedStart.
		Podcast34631_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.loadInterstitial(this, new DelayedStart(this, episodeIntent));
	}

	@Override
	public void onEpisodeContextMenu(ContextMenu menu, int row)
	{
		// Entries are added only for a valid row. The header falls back to a fixed title when the
		// item is null.
		if (Podcast34631.this.playlist != null && Podcast34631.this.playlist.isValidIndex(row))
		{
			AudioItem item = Podcast34631.this.playlist.getItem(row);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// Two layouts follow. A downloadable, non-live item that is not yet downloaded
				// gets download, cancel, stream and transport entries; any other item gets play,
				// transport and delete entries.
				boolean onCurrentTrack = true;

				if (item != null && item.isDownloadable() && !item.source.isLive() && !audioCacheService.isDownloaded(item.uri))
				{
					if (downloadMenuEnabled)
					{
						boolean offerDownload = false;

						if (audioCacheService != null)
						{
							CacheItem.CacheStatus state = audioCacheService.getState(item.uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing, and download-and-play is also left out while
							// it streams.
							offerDownload = state != CacheItem.CacheStatus.QUEUED &&
									state != CacheItem.CacheStatus.DOWNLOADING &&
									state != CacheItem.CacheStatus.DOWNLOADED &&
									state != CacheItem.CacheStatus.PLAYING;
						}

						if (offerDownload)
						{
							if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, row, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_GROUP_DOWNLOAD, row, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(MENU_GROUP_CANCEL, row, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					boolean offerStream = false;

					if (audioCacheService != null)
					{
						CacheItem.CacheStatus state = audioCacheService.getState(item.uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						offerStream = state != CacheItem.CacheStatus.STREAMING &&
								state != CacheItem.CacheStatus.DOWNLOADING &&
								state != CacheItem.CacheStatus.DOWNLOADED &&
								state != CacheItem.CacheStatus.PLAYING;
					}

					if (offerStream)
					{
						menu.add(MENU_GROUP_STREAM, row, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// onCurrentTrack stays true only when the service exists, holds this list and
					// has this row as its current index, so the isPlaying calls below are reached
					// only with a non-null service.
					if (!(audioService != null && Podcast34631.this.playlist.isSamePlaylist(audioService.getPlaylist())) || !Podcast34631.this.playlist.isCurrentIndex(row))
					{
						onCurrentTrack = false;
					}

					if (onCurrentTrack && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, row, Menu.NONE, R.string.audio_context_menu_pause);
					}

					if (onCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, row, Menu.NONE, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, row, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, row, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (!(audioService != null && Podcast34631.this.playlist.isSamePlaylist(audioService.getPlaylist())) || !Podcast34631.this.playlist.isCurrentIndex(row))
					{
						onCurrentTrack = false;
					}

					// The menu uses the state stored on the local list, not a fresh query of the
					// player.
					AudioService.PlaybackState state = Podcast34631.this.playlist.state;

					// Play is offered unless this row is current and the list state is Playing;
					// for example, the current row while paused gets play, pause is not shown, and
					// stop is shown.
					if ((!onCurrentTrack) || state != AudioService.PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, row, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (onCurrentTrack)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, row, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, row, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, row, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, row, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items whose download is complete.
					if (item != null && audioCacheService.isDownloaded(item.uri))
					{
						menu.add(MENU_GROUP_DELETE, row, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, row, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row the entry was built for; -1 goes to the base class.
		int mMenuTargetRow = menuItem.getItemId();

		if (mMenuTargetRow != -1)
		{
			int groupId = menuItem.getGroupId();

			switch (groupId)
			{
				case MENU_GROUP_PLAY:
				case MENU_GROUP_STREAM:
				{
					// Play and stream both go through playTrack; the eventName and title calls
					// only compute values, and the event is sent with fixed labels.
					playTrack(mMenuTargetRow);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34631");

					break;
				}

				case MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(mMenuTargetRow);

						if (item != null && item.isDownloadable() && !item.source.isLive())
						{
							// Each download-and-play gets a new request code, so several waiting
							// downloads keep separate play intents.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, mMenuTargetRow, item.title, requestCode);

							if (pendingIntent != null)
							{
								// When bound, the cache service is called directly; otherwise a
								// DOWNLOAD intent with the autoplay extras starts it.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", true);
									downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast34631");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(mMenuTargetRow);

						if (item != null && item.isDownloadable() && !item.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadIfNeeded(item.uri, false);
							}
							else
							{
								Intent downloadIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}

					break;
				}

				case MENU_GROUP_CANCEL:
				{
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem item = playlist.getItem(mMenuTargetRow);

							if (item != null)
							{
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}

					break;
				}

				case MENU_GROUP_PAUSE:
				{
					// Pause and stop act only when the service holds this list and this row is its
					// current one; otherwise the entry does nothing.
					boolean ok = false;

					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean trackInSameList = playlist.isSamePlaylist(audioService.getPlaylist());

							if (trackInSameList && playlist.isCurrentIndex(mMenuTargetRow))
							{
								audioService.playerType = 2;
								audioService.setActive(true);
								ok = true;
							}
						}
					}

					if (ok)
					{
						Intent pause = new Intent(audioService.getPauseAction(), null, Podcast34631.this, audioService.getClass());
						startService(pause);
					}

					break;
				}

				case MENU_GROUP_STOP:
				{
					boolean ok = false;

					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean trackInSameList = playlist.isSamePlaylist(audioService.getPlaylist());

							if (trackInSameList && playlist.isCurrentIndex(mMenuTargetRow))
							{
								audioService.playerType = 2;
								audioService.setActive(true);
								ok = true;
							}
						}
					}

					if (ok)
					{
						Intent stop = new Intent(audioService.getStopAction(), null, Podcast34631.this, audioService.getClass());
						startService(stop);
					}

					break;
				}

				case MENU_GROUP_REWIND:
				{
					// Requires a service and a list. For the current row the player seeks to 0 and
					// the stored progress is reset; for any other row only the stored progress is
					// reset. The rows are redrawn when either happens.
					boolean refreshView = false;

					if (audioService != null)
					{
						if (playlist != null)
						{
							if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(mMenuTargetRow)))
							{
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);

								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(mMenuTargetRow), 0);
								}

								refreshView = true;
							}
							else
							{
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(mMenuTargetRow), 0);
									refreshView = true;
								}
							}

							if (refreshView)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}

					break;
				}

				case MENU_GROUP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(mMenuTargetRow);

						if (item != null)
						{
							// When bound, the cache service deletes directly; otherwise a DELETE
							// intent starts it.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(item.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}

					break;
				}

				case MENU_GROUP_SHARE:
				{
					if (shareEnabled)
					{
						String name = "";
						Intent shareIntent = null;

						if (this.playlist != null)
						{
							AudioItem item = this.playlist.getItem(mMenuTargetRow);

							if (item != null)
							{
								// Falls back to the podcast name when the item yields no text.
								name = describeItem(item);

								if (name.length() == 0)
								{
									name = getString(R.string.listening_to, ResourceLookup.getPodcastName(Podcast34631.this, this.titleResId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, name);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}

				case MENU_GROUP_RINGTONE:
				{
					// On API 23 and above, a missing write-settings grant first opens the system
					// panel; onActivityResult then retries, and storage permission is checked
					// after that.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, mMenuTargetRow);
						}
						else
						{
							requestWriteSettingsPermission(1, mMenuTargetRow);
						}
					}

					break;
				}

				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, mMenuTargetRow);
						}
						else
						{
							requestWriteSettingsPermission(2, mMenuTargetRow);
						}
					}

					break;
				}

				case MENU_GROUP_ALARM_SOUND:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, mMenuTargetRow);
						}
						else
						{
							requestWriteSettingsPermission(3, mMenuTargetRow);
						}
					}

					break;
				}

				case MENU_GROUP_SHOW_DATA:
				{
					if (this.playlist != null)
					{
						AudioItem item = this.playlist.getItem(mMenuTargetRow);

						if (item != null)
						{
							// Storing the item before showDialog lets onPrepareDialog start the
							// lookup for it.
							this.pendingItem = item;
							showDialog(DIALOG_DOWNLOAD_TRACK_INFO);
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Texts of the track-info dialog, written by the resolver callbacks and saved in the instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * volatile, so a value written on one thread is seen by the others; it is also saved and
	 * restored with the instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * onPrepareDialog fills the info views only while this is true; OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Looked up in onCreate when still -1 and used for the fallback share text.
	 */
	int titleResId = -1;

	/**
	 * Ids for the managed-dialog API: onCreateDialog builds each dialog once, onPrepareDialog runs
	 * on every showDialog, and removeDialog discards a dialog so it is rebuilt next time.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOAD_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int dialogType)
	{
		Dialog dialog = null;

		switch (dialogType)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Podcast34631.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Podcast34631.this.showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			}

			case DIALOG_DOWNLOAD_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup and discards the loading dialog, so the next
				// show builds it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (Podcast34631.this.currentLoader != null)
						{
							Podcast34631.this.currentLoader.cancel(true);
							Podcast34631.this.currentLoader = null;
							Podcast34631.this.pendingItem = null;
							removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(dialogType);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog)
	{
		super.onPrepareDialog(dialogType, dialog);

		switch (dialogType)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each of the five sections below follows the same rule: heading, divider and text
				// are visible only when the field is non-empty, and otherwise all three are GONE.
				// Only the title has a fallback text.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					// title
					TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null)
					{
						titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
								this.trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					// artist
					View artistHeadingTextView = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeadingTextView != null)
						{
							artistHeadingTextView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingTextView != null)
						{
							artistHeadingTextView.setVisibility(View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}

						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					// album
					View albumHeadingTextView = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeadingTextView != null)
						{
							albumHeadingTextView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingTextView != null)
						{
							albumHeadingTextView.setVisibility(View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					// year
					View yearHeadingTextView = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeadingTextView != null)
						{
							yearHeadingTextView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingTextView != null)
						{
							yearHeadingTextView.setVisibility(View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					// shoutcast metadata
					View shoutcastHeadingTextView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingTextView != null)
						{
							shoutcastHeadingTextView.setVisibility(View.VISIBLE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingTextView != null)
						{
							shoutcastHeadingTextView.setVisibility(View.GONE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// description
					View descriptionHeadingTextView = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingTextView != null)
						{
							descriptionHeadingTextView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll runs after the current pass, once the new
								// text is in place, and restores the saved offset.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Podcast34631.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingTextView != null)
						{
							descriptionHeadingTextView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case DIALOG_DOWNLOAD_TRACK_INFO:
			{
				// Every show of the loading dialog starts a lookup. Live items go to
				// MediaResolver, asset items to AssetResolver and any other item to
				// StreamResolver, and a null item removes the dialog with an error toast.
				final AudioItem item = this.pendingItem;

				if (item != null)
				{
					if (item.source.isLive())
					{
						// Station info for a live item is looked up only when its uri passes
						// isNotLastBad7Html. Otherwise the dialog opens with no station data.
						if (isNotLastBad7Html(item.uri))
						{
							this.pendingItem = item;
							MediaResolver.MediaListener callback = new MediaResolver.MediaListener()
							{
								@Override
								public void onResult(String uri, PlaybackResult result)
								{
									showTrackInfo(item, result);
								}
							};
							MediaResolver mediaResolver = new MediaResolver(callback);
							// Kept so that a cancel of the dialog or onDestroy can stop the
							// lookup.
							this.currentLoader = mediaResolver;
							mediaResolver.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, PlaybackResult.unknown());
						}
					}
					else
					{
						this.pendingItem = item;
						MetadataListener metadataListener = new MetadataListener()
						{
							@Override
							public void onMetadataLoaded(final TrackMetadata metadata)
							{
								// The loader state is cleared at once, and the UI work is posted
								// to handler so it runs on the main thread whatever thread
								// delivers the callback.
								Podcast34631.this.currentLoader = null;
								Podcast34631.this.pendingItem = null;

								if (Podcast34631.this.handler != null)
								{
									Podcast34631.this.handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Podcast34631.this.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);

											if (metadata != null)
											{
												// An empty metadata title falls back to the item's
												// title; null metadata leaves artist, album and year
												// empty.
												Podcast34631.this.trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
												Podcast34631.this.trackInfoArtist = metadata.artist;
												Podcast34631.this.trackInfoAlbum = metadata.album;
												Podcast34631.this.trackInfoYear = metadata.year;
											}
											else
											{
												Podcast34631.this.trackInfoTitle = item.title;
												Podcast34631.this.trackInfoArtist = "";
												Podcast34631.this.trackInfoAlbum = "";
												Podcast34631.this.trackInfoYear = "";
											}

											Podcast34631.this.trackInfoShoutcast = "";
											Podcast34631.this.trackInfoDescription = item.description;
											Podcast34631.this.trackInfoScrollY = 0;
											Podcast34631.this.showingTrackInfo = true;
											Podcast34631.this.showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						if (item.isAsset())
						{
							AssetResolver assetResolver = new AssetResolver(metadataListener);
							this.currentLoader = assetResolver;

							try
							{
								String assetPath = item.uri;

								// Asset paths are prefixed with the playlist folder when one is
								// set; folder audio and uri ep1.mp3 give audio/ep1.mp3.
								String folder = playlist.folder;

								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
								assetResolver.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								this.currentLoader = null;
								this.pendingItem = null;

								if (this.handler != null)
								{
									this.handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Podcast34631.this.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
											Podcast34631.this.trackInfoTitle = item.title;
											Podcast34631.this.trackInfoArtist = "";
											Podcast34631.this.trackInfoAlbum = "";
											Podcast34631.this.trackInfoYear = "";
											Podcast34631.this.trackInfoDescription = item.description;
											Podcast34631.this.trackInfoShoutcast = "";
											Podcast34631.this.trackInfoScrollY = 0;
											Podcast34631.this.showingTrackInfo = true;
											Podcast34631.this.showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							StreamResolver streamResolver = new StreamResolver(metadataListener);
							this.currentLoader = streamResolver;
							streamResolver.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no item there is nothing to look up, so the dialog is removed and an
					// error toast is shown.
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Podcast34631.this.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
								Toast.makeText(Podcast34631.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}

					Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}

				break;
			}
		}
	}

	/**
	 * Clears the loader state immediately, then on the main thread replaces the loading dialog
	 * with the info dialog. A known result adds its description under the title after a blank line
	 * and builds the station lines; an unknown result shows only the item title.
	 */
	private void showTrackInfo(final AudioItem item, final PlaybackResult result)
	{
		this.currentLoader = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Podcast34631.this.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
					String shoutcast = "";

					// The check against PlaybackResult.unknown() compares references, so only that
					// exact instance counts as unknown.
					if (result != null && result != PlaybackResult.unknown())
					{
						String sep = System.getProperty("line.separator");
						Podcast34631.this.trackInfoTitle = result.getDescription().length() > 0 ? item.title + sep + sep + result.getDescription() : item.title;
						// A non-zero online value selects the online text; each line ends with the
						// platform line separator except the last.
						shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
						shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep;
						shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + sep;
						shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + sep;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						Podcast34631.this.trackInfoTitle = item.title;
					}

					Podcast34631.this.trackInfoShoutcast = shoutcast;
					Podcast34631.this.trackInfoArtist = "";
					Podcast34631.this.trackInfoAlbum = "";
					Podcast34631.this.trackInfoYear = "";
					Podcast34631.this.trackInfoDescription = item.description;
					Podcast34631.this.trackInfoScrollY = 0;
					Podcast34631.this.showingTrackInfo = true;
					Podcast34631.this.showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether the uri passed isNotLastBad7Html.
					Analytics.trackEvent("Podcast", "Show Track Info", Podcast34631.this.isNotLastBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	void showStatusText(String statusText)
	{
		// Stored so the text survives recreation; the view is looked up again because playTrack
		// and onStop clear trackTitleView.
		this.statusText = statusText;

		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					// Hands the current list to the service and plays its current index, or 0 when
					// there is no list.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast34631");
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pause = new Intent(this.audioService.getPauseAction(), null, Podcast34631.this, audioService.getClass());
					startService(pause);
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stop = new Intent(this.audioService.getStopAction(), null, Podcast34631.this, audioService.getClass());
					startService(stop);
				}
			}

			else if (id == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local list's current index moves and the rows are redrawn, without
				// playing anything.
				if (isPlayingCurrentPlaylist())
				{
					Intent previous = new Intent(audioService.getPreviousAction(), null, Podcast34631.this, audioService.getClass());
					startService(previous);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Podcast34631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent next = new Intent(audioService.getNextAction(), null, Podcast34631.this, audioService.getClass());
					startService(next);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Podcast34631.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				// The toggle changes only the local list's shuffleMode and is not stored in
				// preferences, unlike the repeat mode.
				Playlist.ShuffleMode mode = this.currentShuffleMode();
				String message;

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				if (this.playlist != null)
				{
					this.playlist.shuffleMode = mode;
				}

				Toast.makeText(Podcast34631.this, message, Toast.LENGTH_SHORT).show();
			}

			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				switch (mode)
				{
					case OFF:
					{
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets the current index, takes the item from the adapter, hands the list to the service and
	 * starts PLAY for the row. A stored cache progress of 0 or more is passed as SEEK_TO so
	 * playback resumes there. When not yet bound, the same intent is used to bind. Without an item
	 * or a service only the index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast34631.this, audioService.getClass());
			intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", position);

			if (audioCacheService != null)
			{
				int progress = audioCacheService.getProgress(item.uri);

				if (progress >= 0)
				{
					intent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", progress);
				}
			}

			startService(intent);
			// Cleared so the next showStatusText looks the view up again.
			this.trackTitleView = null;

			if (!serviceBound)
			{
				this.serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony, so the ringtone check blocks only when the
	 * manager reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager == null)
		{
			return true;
		}

		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is either pinned with an icon or removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a spinner requested before the menu
		// existed is started now.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressWhenReady)
			{
				this.startRefreshProgress();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before reloading, so refreshAdapter can restore it
				// once the expanded list arrives.
				saveListPosition();
				reloadPlaylist();
				handled = true;
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast34631");
				Analytics.trackEvent("Podcast", "Refresh", null);
				break;
			}

			case R.id.goto_current_track:
			{
				// Opens the episode screen for the service's current row only when the service
				// holds this list; otherwise it shows a toast. Either way the item counts as
				// handled.
				int currentIndex = -1;

				if (this.playlist != null && this.audioService != null)
				{
					boolean inSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					currentIndex = this.playlist.getCurrentIndex();

					if (inSameList && currentIndex != -1)
					{
						Intent intent = new Intent(this, Podcast34631_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast34631_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
					}
				}

				if (!handled)
				{
					Toast.makeText(Podcast34631.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stop = new Intent(audioService.getStopAction(), null, Podcast34631.this, audioService.getClass());
					startService(stop);
				}

				handled = true;
				break;
			}

			// The shuffle items are not handled here, so they reach the base class.
			case R.id.shuffle_mode_off:
			{
				break;
			}

			case R.id.shuffle_mode_on:
			{
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.share:
			{
				String name = "";

				// Prefers the service's track title, skipping the no_track placeholder, plus the
				// current item's uri. Without a track it describes the local current item, and it
				// falls back to the podcast name when both give nothing.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getTrackTitle();

					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						name = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (name.length() > 0)
						{
							name += " ";
						}

						name += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					name = describeItem(this.playlist.getCurrentItem());
				}

				if (name.length() == 0)
				{
					name = getString(R.string.listening_to, ResourceLookup.getPodcastName(Podcast34631.this, this.titleResId));
				}

				handled = true;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(intent);
				break;
			}

			default:
			{
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Uses the same condition as the goto_current_track handler, so the item is visible only
		// when that action can open a track.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			boolean enabled = false;
			int currentIndex = -1;

			if (this.playlist != null && this.audioService != null)
			{
				boolean inSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				currentIndex = this.playlist.getCurrentIndex();

				if (inSameList && currentIndex != -1)
				{
					enabled = true;
				}
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings panel: when the grant is now held and a request is
		// waiting, setRingtoneWithPermission retries and may still ask for storage permission; a
		// refusal clears the waiting request.
		if (requestCode == WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types used as request codes, and the row comes from
		// pendingTrackIndex. The waiting request is cleared after every result, including codes
		// passed to the base class.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSettings()
	{
		// Below API 23 writing settings needs no runtime grant, so this returns true.
		boolean canDo = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canDo = Settings.System.canWrite(this);
		}

		return canDo;
	}

	/**
	 * Request code for the settings panel, separate from the permission codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Records the waiting request, then asks for confirmation before opening the system
	 * write-settings panel for this package.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent panelIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						panelIntent.setData(Uri.parse("package:philosophy.quotes.dubapps"));
						startActivityForResult(panelIntent, WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists reload here: an EXPANDED status starts a new expansion, SAVED
		// loads the file if it is at most a day old, and any other status does nothing.
		if (this.playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Podcast34631_PlaylistManager.getStatus(Podcast34631.this);

			if (status == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 leaves the stored toolbar color unchanged.
		if (color != -1)
		{
			this.toolbarColor = color;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast34631_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores saved state first, then reads the auto-play row from the intent, then chooses
		// how the list is obtained before setting up the ad view and recording the display
		// rotation.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(Podcast34631.this);
		setToolbarTitle(R.string.Podcast34631_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (titleResId == -1)
		{
			titleResId = ResourceLookup.getTitleResId(Podcast34631.this);
		}

		boolean loadImmediately = false;

		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean(Podcast34631.BUNDLE_SHOWING_TRACK_INFO);
			// A visible info dialog or a waiting lookup counts as loading immediately, which later
			// forces a fresh playlist load.
			loadImmediately = this.showingTrackInfo;
			this.lastBad7Html = savedInstanceState.getString(Podcast34631.BUNDLE_LAST_BAD_7_HTML);
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable(Podcast34631.BUNDLE_GETTING_TRACK_INFO);

			if (this.pendingItem != null)
			{
				loadImmediately = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(Podcast34631.BUNDLE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(Podcast34631.BUNDLE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(Podcast34631.BUNDLE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(Podcast34631.BUNDLE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(Podcast34631.BUNDLE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(Podcast34631.BUNDLE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(Podcast34631.BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(Podcast34631.BUNDLE_STATUS_TEXT);

			if (this.statusText != null)
			{
				this.showStatusText(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean(Podcast34631.BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(Podcast34631.BUNDLE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(Podcast34631.BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		this.autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from the file and any other list
		// is built here from the four arrays. When it is busy, only the flags are set and a
		// spinner starts if it is expanding.
		if (!Podcast34631_PlaylistManager.isLoadingOrExpanding(Podcast34631.this))
		{
			this.playlistExpandable = Playlist.isExpandable(Podcast34631.this,
					R.array.Podcast34631_track_types,
					R.array.Podcast34631_track_files);

			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// For example, with the info dialog showing, allowExisting is false and the age
				// limit is 0; otherwise a file up to one day old is accepted.
				boolean allowExisting = !(this.showingTrackInfo || loadImmediately);
				long maxAgeMillisecs = allowExisting ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// build the playlist from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast34631/podcast_playlist_4";
				builder = builder.withResources(Podcast34631.this,
						R.array.Podcast34631_track_files,
						R.array.Podcast34631_track_titles,
						R.array.Podcast34631_track_descriptions,
						R.array.Podcast34631_track_types);
				builder.type = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = Podcast34631.this.currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = "philosophy.quotes.dubapps.Podcast34631_Episode";
				this.playlist = builder.build();
				this.refreshAdapter();
			}
		}
		else    // the playlist manager is already loading or expanding
		{
			// After recreation these flags already came from the bundle, so they are computed only
			// on a fresh start.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(Podcast34631.this,
						R.array.Podcast34631_track_types,
						R.array.Podcast34631_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast34631_PlaylistManager.isExpanding(Podcast34631.this))
			{
				this.startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, container);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			this.initialRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, container);
	}

	@Override
	public void onDestroy()
	{
		// Stops any running lookup and drops the service reference before the base class finishes.
		if (this.currentLoader != null)
		{
			this.currentLoader.cancel(true);
			this.currentLoader = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause so refreshAdapter can restore it.
		saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
	static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String BUNDLE_STATUS_TEXT = "StatusText";
	static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained; onPause sets the flag back to false.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(Podcast34631.BUNDLE_GETTING_TRACK_INFO, this.pendingItem);
		}

		outState.putString(Podcast34631.BUNDLE_LAST_BAD_7_HTML, this.lastBad7Html);
		outState.putBoolean(Podcast34631.BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && this.trackInfoView != null)
		{
			// get scroll position (after letting user change position)
			View view = this.trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt(Podcast34631.BUNDLE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		outState.putString(Podcast34631.BUNDLE_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(Podcast34631.BUNDLE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(Podcast34631.BUNDLE_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(Podcast34631.BUNDLE_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(Podcast34631.BUNDLE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(Podcast34631.BUNDLE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(Podcast34631.BUNDLE_START_PROGRESS_WHEN_ACTION_READY, this.progressWhenReady);
		outState.putBoolean(Podcast34631.BUNDLE_NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(Podcast34631.BUNDLE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(Podcast34631.BUNDLE_STATUS_TEXT, this.statusText);
	}

	@Override
	public void onStart()
	{
		// Binds the audio and cache services unless a bind is already done or pending, and
		// registers each receiver whose field is null; onStop clears those fields, so every start
		// registers them again.
		super.onStart();
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!this.serviceBound && !this.serviceBindRequested)
		{
			this.serviceBindRequested = true;
			// The START action binds with player type 2, the same type the activity uses
			// everywhere else.
			Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.audioCacheBound && !this.audioCacheRequested)
		{
			this.audioCacheRequested = true;
			Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// When the binding survived, the cache files are selected and merged again in the same
			// order as in cacheConnection.
			if (this.audioCacheBound && this.audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				this.audioCacheService.loadAndMerge("Podcast34631_cache.dat");
			}
		}

		if (this.cacheReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, receiverFilter);
			}
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("philosophy.quotes.dubapps.broadcast.STATE_CHANGED");
			receiverFilter.addAction("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("philosophy.quotes.dubapps.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, receiverFilter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("philosophy.quotes.dubapps.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, receiverFilter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, receiverFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		// Saves the list when it is expandable and the manager is idle, cancels the sync, and
		// unbinds the audio service. It then detaches the adapter from the cache, saves and
		// unbinds the cache, unregisters all four receivers, drops cached views and stops the
		// spinner.
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Podcast34631_PlaylistManager.isSavingOrExpanding(Podcast34631.this))
			{
				this.savePlaylist();
			}
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.serviceBindRequested)
		{
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) this.recyclerView.getAdapter());

		if (adapter != null)
		{
			adapter.setCacheApi(null);
		}

		// The cache is saved before audioCacheService is set to null below.
		AudioCacheService.saveCache(Podcast34631.this, this.audioCacheService);

		if (this.audioCacheBound || this.audioCacheRequested)
		{
			unbindService(cacheConnection);
			this.audioCacheBound = false;
			this.audioCacheRequested = false;
			this.audioCacheService = null;
		}

		if (this.cacheReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshProgress();
	}
}
