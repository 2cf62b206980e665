package com.lantavel.BTSbestsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens do alike: list the tracks of the screen's playlist (loaded by its
 * PlaylistManager, or expanded from the screen's four track arrays when there is none yet), play
 * a chosen track in AudioService, and show a track's info (dialog 3 while it is read, dialog 2
 * with it). Each screen names its own PlaylistManager, info fields and callbacks.
 */
public abstract class PlayerActivity extends Activity {

    private static final String EXTRA_PREFIX = "com.lantavel.BTSbestsong.PlaylistManager.extra.";

    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;

    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<TrackHolder> adapter;
    private TextView statusView;
    private TextView nowPlayingView;
    private TextView trackInfoView;
    private View playerViews;
    private ComponentName playlistManager;
    private AudioItem played;
    private AlertDialog infoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    PlayerActivity(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /** The manager's intent to load the named playlist file. */
    abstract Intent createLoadIntent(String filename);

    /** The prefix of the manager's actions and broadcasts. */
    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The message that the lookup callback kept. */
    abstract String getErrorMessage();

    /** The info fields that dialog 2 shows, the title first. */
    abstract String[] getInfoFields();

    abstract TrackLookup.TrackCallback createLookupCallback(AudioItem item);

    abstract TrackInfoCallback createInfoCallback(AudioItem item);

    abstract Runnable createNoInfoCallback(AudioItem item);

    abstract Runnable createFailureCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        statusView = findViewById(R.id.status);
        nowPlayingView = findViewById(R.id.now_playing);
        trackInfoView = findViewById(R.id.track_info);
        playerViews = findViewById(R.id.player_views);
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startService(new Intent(AudioService.ACTION_STOP, null, PlayerActivity.this, AudioService.class));
                hidePlayerViews();
            }
        });

        RecyclerView trackGrid = findViewById(R.id.tracks);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.track_columns)));
        adapter = new RecyclerView.Adapter<TrackHolder>() {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position) {
                holder.item = tracks.get(position);
                ((TextView) holder.itemView).setText(holder.item.title);
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        trackGrid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        Intent load = createLoadIntent(getPlaylistFilename());
        playlistManager = load.getComponent();
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private String getPlaylistId() {
        return getClass().getSimpleName();
    }

    private String getPlaylistFilename() {
        return getPlaylistId() + ".playlist";
    }

    /** Makes a playlist of the screen's own id and title current and expands it from the arrays. */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getPlaylistId();
        playlist.title = getTitle().toString();
        playlist.name = playlist.title;
        setCurrentPlaylist(playlist);
        Intent expand = new Intent(getActionPrefix() + "action.EXPAND").setComponent(playlistManager);
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks() {
        tracks.clear();
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** Looks the track up; its callback plays it, or keeps a message that is shown here. */
    final void playTrack(AudioItem item) {
        played = null;
        TrackLookup.lookup(this, item, createLookupCallback(item));
        statusView.setText(played != null ? "" : getErrorMessage());
    }

    /** Plays the track that the lookup found. */
    final void handleTrackResult(AudioItem item, TrackResult result) {
        played = item;
        startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(result.location), this, AudioService.class));
        nowPlayingView.setText(item.title);
        showPlayerViews();
    }

    /** Shows dialog 3 while the track's info is read, then one of the screen's callbacks answers. */
    final void requestTrackInfo(AudioItem item) {
        showDialog(3);
        TrackInfoReader.read(item.url, createInfoCallback(item), createNoInfoCallback(item), createFailureCallback());
    }

    final void hidePlayerViews() {
        playerViews.setVisibility(View.GONE);
    }

    final void showPlayerViews() {
        playerViews.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the title and artist of the info fields under the track being played, and all of them
     * in dialog 2 once it exists (a shown dialog is reused).
     */
    final void updateDisplay() {
        String[] info = getInfoFields();
        trackInfoView.setText(info[0] + (TextUtils.isEmpty(info[1]) ? "" : " - " + info[1]));
        if (infoDialog != null) {
            infoDialog.setMessage(getInfoText());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(getInfoText())
                    .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    /** The info fields that are set, one a line. */
    private String getInfoText() {
        List<String> shown = new ArrayList<>();
        for (String field : getInfoFields()) {
            if (!TextUtils.isEmpty(field)) {
                shown.add(field);
            }
        }
        return TextUtils.join("\n", shown);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playTrack(item);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    requestTrackInfo(item);
                    return true;
                }
            });
        }
    }
}
