/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService, sending them commands as Intents
 * and listening for their local broadcasts. The playlist is either built directly from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio119280_PlaylistManager. The
 * manager's answers come back through PlaylistManagerReceiver and replace the playlist field.
 * onCreate builds the views and starts the playlist load, onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the service fields
 * are usable only between those calls. Shuffle and repeat modes are persisted in shared
 * preferences and applied to both the activity's and the service's playlist. Row context menu
 * commands set ringtones once permissions are granted, share a track, show a track info dialog
 * filled by background tasks, or control downloads and playback of one track.
 */
package com.ElraRia;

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
import android.graphics.Color;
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

/**
 * Acts as its own click listener for the player buttons, and as the row click and context menu
 * listener that refreshList gives PlaylistAdapter. Most methods read the playlist and audioService
 * fields, and either may be null, so nearly every path checks them before use.
 */
public class Audio119280 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set at the start of onCreate. onStart and onStop register and unregister all three receivers
	 * through it, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119280_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A white background is treated as no usable swatch colour, so toolbarColor and the controls
	 * bar keep their previous colour. applyThemeColors still runs with spinnerColor, and a white
	 * spinnerColor makes it fall back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int spinnerColor) {
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(spinnerColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Left empty, and the superclass version is not called from here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request code of a ringtone action that is waiting on a permission: 1 ringtone, 2
	 * notification sound, 3 alarm sound, or -1 when nothing is pending. The code is kept across
	 * the permission dialogs so that onRequestPermissionsResult and onActivityResult can resume
	 * the action from it.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track waiting to be set. It is paired with pendingPermissionRequest
	 * and reset to -1 together with it on every cancel, refusal or completion.
	 */
	private int pendingRingtoneTrack = -1;

	/**
	 * Used when the app may not write system settings. The pending action is stored first because
	 * the answer arrives later in onActivityResult with request code 50, which calls
	 * prepareRingtoneSet again from these fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneTrack = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						// showPermissionDialog gives this same listener to both buttons, so which
						// decides between opening the settings screen and dropping the pending
						// action.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri
									.parse("package:com.ElraRia"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingRingtoneTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Pressing back or touching outside the dialog counts as a refusal and clears
					// the pending action.
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingRingtoneTrack = -1;
					}
				});
	}

	/**
	 * Second permission step, reached once system settings may be written. requestCode is both the
	 * ringtone action (1, 2 or 3) and the runtime permission request code, so
	 * onRequestPermissionsResult can tell which action to resume. If storage permission is already
	 * granted, the ringtone is set at once and the pending fields are cleared.
	 */
	private void prepareRingtoneSet(int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingRingtoneTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the user first sees this app's explanation,
			// and only its positive button triggers the system prompt. Otherwise the system prompt
			// is shown straight away.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest still holds requestCode from the
									// start of this method, unless another request replaced it
									// while the dialog was open.
									ActivityCompat
											.requestPermissions(
													Audio119280.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingRingtoneTrack = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingRingtoneTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Maps the action code to a RingtoneManager type: 1 gives TYPE_RINGTONE, 2
			// TYPE_NOTIFICATION and 3 TYPE_ALARM. Any other code sets nothing, but the pending
			// state is still cleared below.
			switch (requestCode) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneTrack = -1;
		}
	}

	/**
	 * Checks run in order, and each failure shows its own toast: external storage must be mounted,
	 * a playlist must exist, trackIndex must be valid, the item must not be a live stream, and a
	 * ringtone needs a device with telephony. Only then is the work handed to SetRingtoneService
	 * with the item, the playlist folder and the type. The service's outcome arrives as a local
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid index leaves audioItem null, which ends in the could-not-get-item
				// toast rather than an exception.
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony())
							&& (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra(
								"com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.ElraRia.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name used in error toasts. The cases are the RingtoneManager values
	 * TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), not the action codes 1 to 3, so
	 * passing action code 3 here throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId = 0;
		switch (ringtoneType) {
		case 1:
			nameId = R.string.ringtone;
			break;
		case 2:
			nameId = R.string.notification_sound;
			break;
		case 4:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Resumes the action stored by prepareRingtoneSet. The request code selects the ringtone type
	 * and the track comes from pendingRingtoneTrack. An empty grantResults, which the platform
	 * gives for an interrupted request, or a denial does nothing. The pending fields are cleared
	 * afterwards in every case, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingRingtoneTrack,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingRingtoneTrack,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// 4 is RingtoneManager.TYPE_ALARM, the same value the other callers pass by name.
				setAsRingtone(pendingRingtoneTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument. cancelListener
	 * covers dismissal without a button.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.yes, okListener)
				.setNegativeButton(android.R.string.no, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage fails
	 * this check.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Assumes telephony unless told otherwise. A missing TelephonyManager yields true, and only
	 * PHONE_TYPE_NONE, as on a device without a phone radio, yields false. Both the ringtone menu
	 * entry and the ringtone action depend on this result.
	 */
	private boolean hasTelephony() {
		boolean retVal = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				retVal = false;
			}
		}

		return retVal;
	}

	/**
	 * Before API 23 there is no WRITE_SETTINGS runtime grant, so writing is assumed to be allowed.
	 * From API 23 on, Settings.System.canWrite gives the real answer.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stops the blinker and forces the current-time view visible, so the time never stays hidden
	 * after a blink cycle. It is called when playback resumes, prepares or stops, and in onStop.
	 */
	private void startBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * View of the track info dialog. It is inflated once in onCreateDialog and searched in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what the track info dialog shows. They are filled before showDialog(2),
	 * read by onPrepareDialog, and saved and restored with the instance state, so the dialog
	 * reappears with the same text and scroll position after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds the share text for one track. With a title, any of album, artist and year are
	 * appended in brackets in that order, separated by commas: title Song, artist Band and year
	 * 1999 give Song (Band, 1999). Without a title the URI alone is used, and a null item gives an
	 * empty description. The result is always passed through the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				// A remote item also gets its URI after a space, for example Song (Band, 1999)
				// followed by the stream address.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
				description = title;
			} else {
				String trackUrl = audioItem.uri;
				if ((trackUrl != null) && (trackUrl.length() > 0)) {
					description = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Item whose info is being fetched while progress dialog 3 shows. It is saved in the instance
	 * state and read again whenever dialog 3 is prepared.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Returns "audio_event"; the lowercasing keeps the event name in lower case.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called from the Downloader listener with stream metadata. The task fields are cleared at
	 * once, and the dialog work is posted to handler so that it runs on the main thread. That work
	 * removes the progress dialog, writes the title and listener statistics into the track info
	 * fields, and shows dialog 2. A null result or the DownloadResult.empty() instance gives a
	 * dialog with only the item's title and description.
	 */
	private void showTrackInfo(final AudioItem audioItem,
			final DownloadResult trackInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String metadata = "";
					// DownloadResult.empty() is compared by reference, so it counts as no result
					// only when that object itself is passed, as onPrepareDialog does.
					if ((trackInfo != null) && (trackInfo != DownloadResult.empty())) {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is placed two line separators below the station
						// title: the station, a blank line, then the song.
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator
									+ lineSeparator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status other than 0 counts as online. The following lines insert the
						// listener counts and the bitrate into their string resources.
						metadata = getString(trackInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = metadata;
					// Stream metadata carries no artist, album or year here, so those sections are
					// emptied, and onPrepareDialog then hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * URL of the last live stream whose metadata fetch failed with a URL or connection error;
	 * isNewUrl then skips a second download for it. It is kept in the instance state under
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;

	/**
	 * True for any non-null URL that differs from lastBadUrl, including when lastBadUrl is
	 * null. A null URL gives false.
	 */
	private boolean isNewUrl(String url) {
		boolean retVal = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Applies the mode to the activity's playlist and then to the service's playlist, persists it
	 * and updates the indicator. The service list is shuffled again only when hasSameOrder says
	 * its order differs from the activity list. toastText may be null, as the options menu passes
	 * it, to switch modes without a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (playlist != null) {
				if (!serviceList.hasSameOrder(playlist)) {
					if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
						serviceList.shuffle();
					}
				}
			} else if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and committed synchronously; loadShuffleMode parses it back
				// with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Reads the stored mode, or SEQUENTIAL when none was saved. valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The result is null only
	 * when getPrefs gives null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return playlistMode;
	}

	/**
	 * The preference wins over the playlist and the service. The fallbacks apply only when
	 * loadShuffleMode returns null, with SEQUENTIAL as the last resort.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Follows the pattern of setShuffleMode without any reordering: the service, the playlist, the
	 * indicator and the REPEAT_MODE preference all receive mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OFF when nothing was saved; the same valueOf and null rules apply as in loadShuffleMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return playlistMode;
	}

	/**
	 * Prefers the stored mode, then the playlist's mode, then the service's, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * getPreferences(0) is the activity's own private file, separate from getPrefs, so the list
	 * position is stored apart from the modes. The list scrolls to the saved first row, which is 0
	 * by default.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
	 * empty list. In that case 0 is stored, so restoreListPosition always receives a valid start.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * One Toast object is reused, so quick repeated toggles replace its text instead of queuing
	 * several toasts.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon with the inactive tint, and SHUFFLE keeps the current
	 * icon but tints it with activeColor. The default branch returns early because it has already
	 * applied its tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != ib) {
			int filterColor = inactiveColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				filterColor = inactiveColor;
				break;
			case SHUFFLE:
				filterColor = activeColor;
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			ib.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the repeat icon and ONE_TRACK uses the repeat-one icon. OFF is tinted
	 * with inactiveColor, the other two with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != iv) {
			int filterColor = inactiveColor;
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				filterColor = inactiveColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				filterColor = activeColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				filterColor = activeColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Named private preferences file, shared by every caller using this name. It holds
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Refresh action from the options menu. It is null before the menu exists and whenever refresh
	 * has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was requested before refreshMenuItem existed; onCreateOptionsMenu then
	 * starts it. Saved in the instance state.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps the refresh action. onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True only when both the service and a playlist exist and isSamePlaylist matches them. It decides
	 * whether the player controls act on the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			isCurrent = playlist.isSamePlaylist(serviceList);
		}
		return isCurrent;
	}

	/**
	 * Syncs the controls with the service, looking up the seek bar again each time because onStop
	 * clears it. When the service plays this playlist, the bar takes the track duration as maximum
	 * and the current position, a once-a-second updater is scheduled while playing, and a seek
	 * listener is attached. Otherwise everything resets to 0:00 with the no-track title, and the
	 * list is redrawn.
	 */
	private void updatePlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached or the
					// no-track text is showing, so a title already set by a broadcast is not
					// overwritten. playTrack clears titleView to force this refresh.
					if ((titleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// A position of -1 from the service means none is known and is shown as 0:00;
					// a duration of -1 is handled the same way below.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek. setProgress calls from the updater report fromUser
						// as false, so they do not loop back into seekTo. The time label follows
						// the drag even while another playlist is playing.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * true asks for the pause button, but it is shown only while the service plays this playlist;
	 * every other case shows the play button. For example, a service playing another activity's
	 * list leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playButtonVisible) {
		boolean updatePlayPause = true;
		if (!playButtonVisible) {
			updatePlayPause = false;
		} else if (!isPlayingCurrentPlaylist()) {
			updatePlayPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updatePlayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updatePlayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText mirrors the title so that it can be saved in the instance state and compared with
	 * the no-track text elsewhere.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Derives activeColor and inactiveColor and tints the controls. White means no swatch colour,
	 * so the toolbar theme's primary text colour is used, and without a toolbar theme activeColor
	 * keeps its earlier value. inactiveColor is that theme's secondary text colour for
	 * activeColor, or activeColor itself when there is no theme. Shuffle and repeat start inactive
	 * until their update methods retint them.
	 */
	private void applyThemeColors(int color) {
		if (color == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView
					.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView
					.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView
					.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView
					.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Replaces the refresh action with a spinning ProgressBar. If no menu item exists yet, only
	 * the request is recorded in progressStartPending.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Restores the normal refresh icon and drops any pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressStartPending = false;
	}

	private static boolean sEnabled = true;

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. Its result code is ignored and the permission is checked
	 * again. If it was granted, the stored action resumes through prepareRingtoneSet, which may
	 * still ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1)
						&& (pendingRingtoneTrack != -1)) {
					prepareRingtoneSet(pendingPermissionRequest,
							pendingRingtoneTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The list and its layout manager are created in onCreate before any playlist arrives;
	 * refreshList attaches the adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it after a load or
	 * expansion, and onServiceConnected replaces it with the service's own instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * True while the track info dialog is open. It is saved in the instance state, and onCreate
	 * uses it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Stays -1 until ThemeResolver.resolve runs in onCreate; the fallback share text uses it.
	 */
	int themeId = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until onStop. serviceBinding is true from a
	 * bindService call until onStop, so onStart does not bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each run flips the current-time label between visible and invisible, which makes the paused
	 * time blink. startBlinking stops it and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Created during construction of the activity on the main thread, so posted runnables run
	 * there and may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second while it is playing, moves the seek bar and time
	 * label, and reschedules itself. It stops when playback stops or when onStop has cleared
	 * seekBar. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null)
					&& (seekBar != null)) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * On connect the controls are refreshed, and a track paused on this playlist starts the blink.
	 * If the service already holds a non-empty list equal to this one, the activity adopts that
	 * instance; if it holds none or an empty one, this list is handed over. A pending auto-play
	 * track from the launching intent, or otherwise a pending refresh, then starts playback once.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// The binder hands over the service through serviceRef. audioService is tested
			// again below, because get() can yield null.
			audioService = (AudioService) ((ServiceBinder) serviceBinder)
					.serviceRef.get();
			serviceBound = true;
			updatePlayerState();
			if ((audioService != null)
					&& isPlayingCurrentPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService
						.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Sharing one instance lets index changes made by the service show up in
						// the adapter.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService
								.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// autoPlayTrack comes from the AutoPlayTrack extra of a fresh launch. It is reset
				// to -1 after use, so it plays only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else {
					if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	/**
	 * After binding, the service is pointed at audio_cache.dat and the per-activity file
	 * Audio119280_cache.dat is merged into it. A new CacheSyncTask then reconciles the list with
	 * the cache. Every connect starts its own task, and onStop cancels the current one.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder)
					.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119280_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119280.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlaylistLoader playlistLoader;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean playlistExpandable;
	private boolean refreshPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private String statusText;
	private boolean configChanging;
	private int toolbarColor;

	/**
	 * False when there is no cache service, when the name is null or empty, or when no file exists
	 * at the path the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Reconciles each playlist item's cache record with the disk and with the service's playback
	 * state on a background thread, then redraws the list if anything changed. activity must be
	 * set before execute, and the task reads that activity's fields from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio119280 activity;

		/**
		 * Runs on the main thread. result is the Boolean from doInBackground, and a cancelled task
		 * redraws nothing.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean) result;
			if ((!isCancelled()) && (refresh)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns true when any record changed. With a service bound, records are also matched
		 * against the playing track and queued downloads start. Without a service, only cached
		 * flags are checked against the disk. Both loops end early when the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean refresh = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// Queued items are downloaded only when NetworkState allows downloads; otherwise
				// they stay queued for a later pass.
				boolean isPermissible = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem playing;
					if (isCurrentTrack) {
						playing = audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, playing is an empty item and
						// isCurrentTrack is false, so no row of this list is marked as playing.
						playing = AudioItem.empty();
					}
					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							boolean isPlayingTrack = trackItem.matches(playing);
							if (activity.audioCacheService.isItemDownloaded(trackUri)) {
								CacheItem item = activity.audioCacheService.getItem(trackUri);
								if (item.cached) {
									// A cached flag survives only while the file still exists.
									// Otherwise it is cleared and the row redrawn.
									if (!activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setItemCached(trackUri, false);
										refresh = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded record whose file exists becomes cached, and
									// one whose file is gone drops back to NONE. Both cases change
									// the row, so refresh is set.
									if (activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setItemCached(trackUri, true);
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
								// item was read before the updates above, so cacheState is the
								// state at the start of this pass. For example, a record just
								// reset from DOWNLOADED to NONE is neither downloaded nor stopped
								// in this pass.
								CacheItem.CacheState cacheState = item.state;
								if ((isPermissible) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
										activity.audioCacheService.downloadFile(trackItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrentTrack) || (!isPlayingTrack))) {
									// A record still marked PLAYING or STREAMING is moved to
									// STOPPED when it is not the service's current track of this
									// playlist, for example after the service moved on to the next
									// track.
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged otherwise, for
							// example when stopped.
							if ((isCurrentTrack) && (isPlayingTrack)) {
								CacheItem.CacheState status = null;
								AudioService service = audioService;
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								} else if (service.isPaused()) {
									status = CacheItem.CacheState.PAUSED;
								}
								if (status != null) {
									activity.audioCacheService.setItemStatus(trackUri, status);
									refresh = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only the cached flags are reconciled; downloads and
					// playing states are left alone.
					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							if (activity.audioCacheService.isItemDownloaded(trackUri)) {
								CacheItem item = activity.audioCacheService.getItem(trackUri);
								if (item.cached) {
									if (!activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setItemCached(trackUri, false);
										refresh = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setItemCached(trackUri, true);
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return refresh;
		}
	}

	/**
	 * The playlist object goes through Audio119280_PlaylistManager.setCurrentPlaylist before the
	 * service starts, and only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ElraRia.Audio119280.PlaylistManager.action.SAVE",
				null, this, Audio119280_PlaylistManager.class);
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119280_playlist.json");
		Audio119280_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Switches for the ringtone, notification, alarm and share row actions, and for placing share
	 * in the action bar. Both the menu builder and the selection handler check them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Negative indexes are ignored; any other index starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action and the item id carries the track index, which
	 * onContextItemSelected decodes. The groups are 6 for track info (only for a non-null item), 1
	 * for ringtone (only with telephony), 2 for notification sound, 3 for alarm sound and 4 for
	 * share. An invalid index adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneMenuEnabled) && (hasTelephony())) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the ids: the group picks the action and the item id is the track index. Groups 1 to
	 * 3 first require system-settings permission, 4 shares, 6 fetches track info, and 11 to 13
	 * start or cancel downloads. Groups 14 and 15 play, 16 and 17 pause or stop the current track,
	 * 18 rewinds and 19 deletes the cached file. Item id -1, group 5 and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						prepareRingtoneSet(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						prepareRingtoneSet(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						prepareRingtoneSet(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(id);
						if (playlistItem != null) {
							String shareText = describeTrack(playlistItem);
							// Falls back to the app name in the listening_to text when the
							// description is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ThemeResolver.getName(this,
												themeId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT",
									shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 5:
			default:
				return super.onContextItemSelected(item);
			// Marks the item and shows the progress dialog; onPrepareDialog for dialog 3 starts
			// the actual fetch.
			case 6:
				AudioItem playlistItem = null;
				if (playlist != null) {
					playlistItem = playlist.getItem(id);
					if (playlistItem != null) {
						gettingTrackInfo = playlistItem;
						showDialog(3);
					}
				}
				break;
			// Download with auto-play. A PLAY intent for the service, carrying the track index,
			// playlist id and title, is wrapped in a PendingIntent and handed to the cache service
			// with the download request. A second PendingIntent, which reloads the playlist file,
			// travels inside it. Live streams and items that cannot be downloaded are skipped.
			case 11:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(id);
					if ((downloadItem != null)
							&& (downloadItem.isDownloadable())
							&& (!downloadItem.type.isLiveStream())) {
						// Each PendingIntent gets a fresh request code from IdGenerator. Intent
						// comparison ignores extras, so two PendingIntents for the same action and
						// component with equal request codes would be the same token.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String autoPlayTitle = downloadItem.title;
						Intent svcIntent = new Intent(
								"com.ElraRia.audio.action.PLAY",
								null, this, AudioService.class);
						svcIntent
								.putExtra(
										"com.ElraRia.extra.TRACK_INDEX",
										id);
						svcIntent
								.putExtra(
										"com.ElraRia.extra.PLAYER_TYPE",
										0);
						if (list != null) {
							svcIntent
									.putExtra(
											"com.ElraRia.extra.PLAYLIST_ID",
											list.id);
						}
						svcIntent
								.putExtra(
										"com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
										Audio119280_PlaylistManager
												.getPackagePrefix());
						if ((autoPlayTitle != null)
								&& (!autoPlayTitle.isEmpty())) {
							svcIntent
									.putExtra(
											"com.ElraRia.extra.TITLE",
											autoPlayTitle);
						}
						Intent loadIntent = Audio119280_PlaylistManager
								.createLoadIntent(this,
										"Audio119280_playlist.json");
						svcIntent
								.putExtra(
										"com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												IdGenerator.next(),
												loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(
								this, requestCode, svcIntent, 0);
						if (autoPlayIntent != null) {
							// With the cache service bound the request goes to it directly.
							// Otherwise the same request is sent as a DOWNLOAD intent, which also
							// starts the service.
							if (audioCacheService != null) {
								audioCacheService.downloadWithOptions(
										downloadItem.uri, false, true,
										autoPlayIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.ElraRia.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.ElraRia.extra.FROM_URI",
												downloadItem.uri);
								cacheIntent
										.putExtra(
												"com.ElraRia.extra.AUTOPLAY",
												true);
								cacheIntent
										.putExtra(
												"com.ElraRia.extra.AUTOPLAY_INTENT",
												autoPlayIntent);
								startService(cacheIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without auto-play, using the same bound or intent paths as group 11.
			case 12:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(id);
					if ((downloadItem != null)
							&& (downloadItem.isDownloadable())
							&& (!downloadItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(downloadItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.ElraRia.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.ElraRia.extra.FROM_URI",
											downloadItem.uri);
							cacheIntent
									.putExtra(
											"com.ElraRia.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service; without one, nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem downloadItem = playlist.getItem(id);
					if (downloadItem != null) {
						audioCacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause is sent only when the chosen row is the current track of the playlist the
			// service is playing. The start position and the auto-play flag are reset first.
			case 16:
				boolean isPlaying = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist serviceList = audioService.getPlaylist();
					isPlaying = playlist.isSamePlaylist(serviceList);
					if (isPlaying) {
						isPlaying = playlist.isCurrentIndex(id);
					}
				}
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService
							.setAutoPlay(false);
					intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Same guard as group 16, but sends the stop action.
			case 17:
				isPlaying = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist serviceList = audioService.getPlaylist();
					isPlaying = playlist.isSamePlaylist(serviceList);
					if (isPlaying) {
						isPlaying = playlist.isCurrentIndex(id);
					}
				}
				if (isPlaying) {
					audioService.startPosition = 0;
					audioService
							.setAutoPlay(false);
					intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewind. The current track seeks to 0 in the service and its stored resume position
			// is reset in the cache; for any other row only the stored position is reset. The list
			// is redrawn when either happened.
			case 18:
				boolean isRefresh = false;
				isPlaying = false;
				if ((audioService != null) && (playlist != null)) {
					Playlist serviceList = audioService.getPlaylist();
					isPlaying = playlist.isSamePlaylist(serviceList);
					if (isPlaying) {
						isPlaying = playlist.isCurrentIndex(id);
					}
					if (isPlaying) {
						isRefresh = true;
						audioService.startPosition = 0;
						audioService
								.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(
									playlist.getUri(id), 0);
						}
					} else if (audioCacheService != null) {
						isRefresh = true;
						audioCacheService.setItemPosition(
								playlist.getUri(id), 0);
					}
				}
				if (isRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file directly when the cache service is bound, or otherwise
			// through a DELETE intent that starts the cache service.
			case 19:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(id);
					Intent cacheIntent;
					if (cacheItem != null) {
						if (audioCacheService == null) {
							cacheIntent = new Intent(
									"com.ElraRia.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.ElraRia.extra.FROM_URI",
											cacheItem.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCachedFile(cacheItem.uri);
						}
					}
				}
				break;
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the dialog and menu state that onCreate reads back under the same keys. The dialog's
	 * scroll offset is read only while the dialog is showing; otherwise no offset is saved and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				progressStartPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the managed dialogs: 2 is the track info dialog around trackInfoView, and 3 is an
	 * indeterminate progress dialog. OK and cancel on dialog 2 mark it closed. Cancelling dialog 3
	 * cancels the running fetch and removes the dialog, so it is created afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the track info fields on every show. Each section's heading,
		// rule and text are shown together only when its text is non-empty, so a stream dialog
		// with empty artist, album and year shows only the title, stream data and description.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					// A null or empty title shows the track_has_no_title text instead.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = trackInfoTitle;
					}
					textView.setText(title);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll runs after the dialog's views are laid
							// out, restoring the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Showing dialog 3 starts the fetch for gettingTrackInfo. A live stream is downloaded
			// only when isNewUrl reports its URI as new; assets are read through a file
			// descriptor; other items are fetched remotely.
			TrackInfoListener trackInfoListener;
			final AudioItem trackItem;
			trackItem = gettingTrackInfo;
			if (null != trackItem) {
				// Live streams ask the server for metadata through Downloader. A URL recorded as
				// bad shows the dialog at once with only the title and description.
				if (trackItem.type.isLiveStream()) {
					if (isNewUrl(trackItem.uri)) {
						gettingTrackInfo = trackItem;
						Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(DownloadResult trackInfo) {
								showTrackInfo(trackItem, trackInfo);
							}

							@Override
							public void onError(String url, int code) {
								// An unreachable server (-1) or a malformed URL (-3) is kept, so
								// that stream is not asked again.
								if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
									lastBadUrl = url;
								}
							}
						};
						Downloader downloader = new Downloader(downloadListener);
						trackInfoTask = downloader;
						downloader.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, DownloadResult.empty());
					}
				} else {
					gettingTrackInfo = trackItem;
					trackInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// Without tags (null) the artist, album and year are cleared.
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
							trackInfoTitle = trackItem.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Assets are opened relative to the playlist folder when one is set: folder
					// music and uri a.mp3 give music/a.mp3.
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String uri = trackItem.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							if ((audioFolder != null) && (!"".equals(audioFolder))) {
								uri = audioFolder + "/" + uri;
							}
							assetInfoTask
									.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException e) {
							// When the asset cannot be opened, the spinner is removed and the
							// dialog still appears, without tags, through showTrackInfo with a
							// null result.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(trackItem, null);
									}
								});
							}
						}
					} else {
						// Any other item is fetched by its URI with RemoteInfoTask, which reports
						// through the same listener.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With nothing to fetch, the spinner is removed and a toast shown on the next pass
				// of the main loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio119280.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file and passes how old it may be in
	 * milliseconds; 86400000 is 24 hours. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.ElraRia.Audio119280.PlaylistManager.action.LOAD",
				null, this, Audio119280_PlaylistManager.class);
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119280_playlist.json");
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. An expander holding the
	 * id, the stored modes and the owner class seeds the manager, and the intent names the arrays
	 * and the file to save to afterwards. The spinner started here stops on PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ElraRia.Audio119280.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio119280_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				this);
		playlistExpander.id = "Audio119280/playlist_10";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio119280_PlaylistManager.setCurrentPlaylist(playlistExpander
				.build());
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119280_track_files);
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119280_track_titles);
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119280_track_descriptions);
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119280_track_types);
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119280_playlist.json");
		intent.putExtra(
				"com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position. A pending auto-play track, or track 0 for a pending refresh, starts
	 * only when the service is stopped or paused on another playlist, so a track paused on this
	 * playlist stays paused. The request is consumed either way, and without a bound service both
	 * requests wait for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio119280));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| ((audioService.isPaused()) && (!isPlaying))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			} else {
				if (refreshPending) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if ((audioService.isStopped())
							|| ((audioService.isPaused()) && (!isPlaying))) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	/**
	 * Moves the playlist cursor and asks the service to play index, but only when the adapter has
	 * an item there and the service exists. titleView is cleared so that the next
	 * updatePlayerState takes the title from the service. If the service is not bound yet, it is
	 * bound with the same intent, and onServiceConnected refreshes the controls instead.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null
				&& (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			svcIntent.putExtra(
					"com.ElraRia.extra.TRACK_INDEX",
					index);
			startService(svcIntent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerState();
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// When the service list matches the activity's current playlist, the service's
				// current index is kept. A service list that belongs to a different playlist than
				// newList ends the method without handing newList over.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// At the stored index newList may hold a track other than the one the service
					// is actually playing. In that case the track is looked up in newList, first by
					// item and then by URI, and ends at -1 if neither matches.
					int currIndex = serviceList.getCurrentIndex();
					// For example, the service plays item X, stored as index 3, while newList has
					// Y at 3 and X at 5. The lookup finds 5 and moves newList's cursor there.
					if ((currIndex == -1)
							|| (!newList.isValidIndex(currIndex))
							|| (!AudioItem.areSame(newList.getItem(currIndex),
									audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currIndex = newList.indexOf(item);
							if (currIndex == -1) {
								currIndex = newList.indexOfUri(item.uri);
							}
						} else {
							currIndex = -1;
						}
					}
					if (newList.isValidIndex(currIndex)) {
						newList.setCurrentIndex(currIndex);
					}
				}
				// The new list takes on the service's current playback state before it replaces
				// the service's list.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Loads the content ad into contentAdLayout when the base class triggers a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Routes the control bar. Play hands this playlist to the service and plays its current index,
	 * or 0 without a playlist; pause and stop send the service's own actions. Previous and next go
	 * to the service only while it plays this playlist; otherwise they move the local cursor and
	 * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
	 * with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent svcIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int nCurrentIndex = 0;
					if (playlist != null) {
						nCurrentIndex = playlist.getCurrentIndex();
					}
					svcIntent
							.putExtra(
									"com.ElraRia.extra.TRACK_INDEX",
									nCurrentIndex);
					svcIntent
							.putExtra(
									"com.ElraRia.extra.PLAYER_TYPE",
									0);
					startService(svcIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else {
				if (id == R.id.prev) {
					if (isPlayingCurrentPlaylist()) {
						Intent svcIntent = new Intent(
								audioService.getPrevAction(),
								null, this, audioService.getClass());
						startService(svcIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.next) {
					if (isPlayingCurrentPlaylist()) {
						Intent svcIntent = new Intent(
								audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(svcIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
					}
				}
			}
		}
	}

	/**
	 * Binds the audio service with a START intent unless a binding exists or is pending, binds the
	 * cache service, and registers each of the three local receivers only when it is not already
	 * registered. updatePlayerState runs before the connection completes, so it shows the reset
	 * state until onServiceConnected updates it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent svcIntent = new Intent(
					"com.ElraRia.audio.action.START",
					null, this, AudioService.class);
			svcIntent
					.putExtra(
							"com.ElraRia.extra.PLAYER_TYPE",
							0);
			bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElraRia.Audio119280.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119280.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119280.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		updatePlayerState();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position every time the activity leaves the foreground. configChanging, set
	 * in onRetainCustomNonConfigurationInstance, is cleared here.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		configChanging = false;
	}

	/**
	 * An expandable playlist is saved unless the manager is busy saving or expanding. The sync
	 * task is cancelled, both services are unbound and the receivers unregistered. The cached
	 * views are cleared so the next onStart looks them up again, and the blink and the spinner are
	 * stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ((playlistExpandable)
				&& (!Audio119280_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		startBlinking();
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running track info fetch and drops the service reference before the superclass
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called before a configuration change recreates the activity, and records that in
	 * configChanging.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When an expandable playlist's screen returns from the stopped state, the ad loader is reset
	 * and the manager's last status decides what happens. EXPANDED expands again, SAVED reloads
	 * the file with a 24-hour age limit, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus creationStatus = Audio119280_PlaylistManager
					.readStatus(this);
			if (creationStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (creationStatus == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The order matters: the broadcast manager comes first, then the control views and the
	 * RecyclerView that refreshList needs, then the saved state that decides the playlist load
	 * age, and finally the playlist itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119280_activity_title);

		// The control bar is inflated into the stub. NO_ID keeps the inflated layout's own id
		// instead of replacing it with the stub's.
		ViewStub vsControls = (ViewStub) findViewById(R.id.music_controls);
		if (vsControls != null) {
			vsControls.setLayoutResource(R.layout.music_controls);
			vsControls.setInflatedId(ViewStub.NO_ID);
			View inflated = vsControls.inflate();
			if (inflated == null) {
				vsControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		boolean restoringTrackInfo;
		// Restores what onSaveInstanceState stored. A pending fetch also counts as restoring the
		// track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = ((AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"));
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh start, so a recreation does not replay the auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// If no load or expansion is running, an expandable playlist is loaded from its saved
		// file. The age limit is 24 hours, or 0 while track info is shown or being restored. A
		// fixed playlist is built from the resource arrays at once and shown. If the manager is
		// already busy, its result arrives through PlaylistManagerReceiver, and only the refresh
		// flags and the spinner are set here.
		if (!Audio119280_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio119280_track_types,
							R.array.Audio119280_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L
						: 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						this);
				playlistExpander.id = "Audio119280/playlist_10";
				playlistExpander = playlistExpander
						.fromResources(
								this,
								R.array.Audio119280_track_files,
								R.array.Audio119280_track_titles,
								R.array.Audio119280_track_descriptions,
								R.array.Audio119280_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio119280_track_types,
								R.array.Audio119280_track_files);

				needRefreshAction = playlistExpandable;
			}
			if (Audio119280_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Lets the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// White selects the toolbar theme's text colours until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem current = shuffleSubMenu.findItem(id);
				if (current != null) {
					current.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem current = repeatSubMenu.findItem(id);
				if (current != null) {
					current.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share prefers the service's now-playing text, skipping the no-track text, and adds the URI
	 * of a remote track. Without a service track it describes the playlist's current item, with
	 * the app name as the last fallback. Refresh saves the scroll position and re-expands the
	 * playlist. Repeat entries need a playlist, and shuffle entries leave handled false, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			String shareText = "";
			if ((audioService != null) && (audioService.hasTrack())) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)
						&& (!title.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem playing = audioService.getCurrentItem();
				if ((playing != null) && (playing.isRemote())) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + playing.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ThemeResolver.getName(this,
								themeId));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();

			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent svcIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(svcIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Share is pinned to the action bar when enabled. The refresh action stays only when
	 * needRefreshAction is set, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareItem = menu
					.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. It reads the action
	 * and takes no further step for either one.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.ElraRia.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Handles the manager's answers. On a load, the new list replaces playlist, takes the stored
	 * modes, is synced to the service, shown and saved, and goes to the service if the service had
	 * been playing the old list. NOT_LOADED starts an expansion from the resources. An expansion
	 * result is applied the same way without saving here, and stops the spinner. Of the errors,
	 * only ERROR_EXPANDING stops the spinner, and PLAYLIST_SAVED has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.Audio119280.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced: true when a service exists and holds
				// either no list or the same playlist as the old one.
				boolean isCurrentTrack = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && (!audioService
								.getPlaylist().isSamePlaylist(playlist)))) {
					isCurrentTrack = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio119280_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerState();
					if ((audioService != null)
							&& (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ElraRia.Audio119280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.ElraRia.Audio119280.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isCurrentTrack = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && (!audioService
								.getPlaylist().isSamePlaylist(playlist)))) {
					isCurrentTrack = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio119280_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ElraRia.Audio119280.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				PlaylistStatus creationStatus = null;
				String creationStatusName = intent
						.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (null != creationStatusName) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					creationStatus = PlaylistStatus.valueOf(creationStatusName);
					switch (creationStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects service broadcasts in the controls, but only while the service plays this
	 * activity's playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentTrack = Audio119280.this.isPlayingCurrentPlaylist();
			if (!isCurrentTrack) {
				return;
			}
			if ("com.ElraRia.broadcast.STATE_CHANGED"
					.equals(action)) {
				AudioService.PlaybackState playbackState = null;
				String playbackStateName = intent
						.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra(
						"com.ElraRia.extra.PLAYER_TYPE",
						0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				// Playing refreshes everything, and Preparing shows the new title and resets the
				// position. Paused starts the blink, and Stopped resets the position and buttons
				// and blanks a real title. Every state change then redraws the list so the rows
				// show the new state.
				switch (playbackState) {
				case Playing:
					updatePlayerState();
					updatePlayPauseButtons(true);
					startBlinking();
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					if ((statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ElraRia.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when it is missing.
					int pos = intent
							.getIntExtra(
									"com.ElraRia.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track text. While the service is stopped, a real
				// title already on screen is replaced with an empty string.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null)
								&& (!statusText
										.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ElraRia.broadcast.ERROR"
					.equals(action)) {
				String statusMessage = intent
						.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	}
}
