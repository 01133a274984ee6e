/*
 * Plays a list of streams on one screen using three back ends. The list holds titles, URLs, stream
 * ids, kinds and formats, read from a PlaybackQueue snapshot or from intent extras. ExoPlayer
 * plays light live channels, the IJK player takes VOD and heavy formats, and LibVLC can be
 * switched in from a running VLC session. Only one back end is active at a time: the
 * internalIjkActive and internalVlcActive flags and their index fields decide what currentIndex
 * reports, and every start stops the other players and hides their views. Each IJK or VLC start
 * and stop bumps a session id, so callbacks from an older session return early. Failures climb a
 * ladder of two reconnects, then software decoding, then an external player chooser, while a
 * two-thread executor resolves API-host redirects for the current item and its live neighbours.
 */
package tv.norrevan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Owns all three players, the overlay handler and the executor for its whole lifetime; onDestroy
 * releases every one of them, so nothing keeps playing after the screen is gone.
 */
public class PlayerActivity extends Activity {
    /**
     * Size of one seek key or button press in milliseconds; seekVodBy clamps the result, so a step
     * past the end lands 500 ms before the known duration.
     */
    private static final long VOD_SEEK_STEP_MS = 30000L;
    private PlayerView playerView;
    private NorrevanIjkPlayerView ijkVideoPlayer;
    private VLCVideoLayout vlcVideoLayout;
    private TextView externalPlayerButton;
    private MediaPlayer vlcPlayer;
    /**
     * True while VLC owns the screen; currentIndex then reports vlcIndex, and ExoPlayer track
     * changes are ignored by detectAudioCompatibility.
     */
    private boolean internalVlcActive = false;
    /**
     * True while IJK owns the screen; it takes priority over VLC in currentIndex, onStart and
     * onStop.
     */
    private boolean internalIjkActive = false;
    /**
     * Limits the automatic move to IJK, from either a codec error or AC-3 detection, to one
     * attempt per item; item changes and playIndex clear it.
     */
    private boolean autoIjkTriedForCurrent = false;
    private LibVLC libVLC;
    /**
     * Decoding mode the current LibVLC instance was built with; null means there is no instance,
     * which makes ensureLibVlc build one.
     */
    private Boolean libVlcSoftwareMode;
    private ExoPlayer player;
    private TextView title, backButton, epgBox;
    private View phoneTouchControls;
    private ImageButton touchPreviousButton, touchRewindButton;
    private ImageButton touchFastForwardButton, touchNextButton;
    /**
     * Parallel arrays sharing one index. urls fixes the length and titles is rebuilt to match it,
     * while streamIds, kinds and formats may be null or shorter, so every reader bounds-checks
     * them.
     */
    private String[] titles, urls, streamIds, kinds, formats;
    private ApiClient api;
    private String token;
    /**
     * urls index whose EPG was last requested; setting it to -1 lets the next loadEpgForCurrent
     * fetch again for the same item.
     */
    private int lastEpgIndex = -1;
    /**
     * urls index playing in VLC, or -1 when VLC is stopped.
     */
    private int vlcIndex = -1;
    /**
     * urls index playing in IJK, or -1 when IJK is stopped.
     */
    private int ijkIndex = -1;
    /**
     * Incremented on every IJK start and stop; callbacks and resolved URLs captured with an older
     * value are dropped.
     */
    private int ijkSessionId = 0;
    /**
     * When true, the next IJK start turns MediaCodec off and uses FFmpeg decoding; playIndex
     * clears it for each new item, retries keep it.
     */
    private boolean ijkSoftwareMode = false;

    /**
     * Reconnect attempts in the current decoding mode, from 0 to 2; reset when switching to
     * software and on each new item.
     */
    private int ijkRetryCount = 0;
    /**
     * Position passed to setSeekOnStart on the next IJK start; values of 1000 ms or less start
     * from the beginning.
     */
    private long ijkResumePositionMs = 0L;
    /**
     * Highest position seen for the current item, used when the player reports 0 after a failure.
     */
    private long ijkLastKnownPositionMs = 0L;

    /**
     * Makes the next VLC start use software decoding and a LibVLC built for it; cleared on each
     * item change.
     */
    private boolean forceSoftwareCodecForVlc = false;
    /**
     * Main-thread handler shared by overlay auto-hide, the IJK progress poll and delayed starts
     * and retries; releasePlayer removes the hide and progress runnables.
     */
    private final Handler overlayHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideOverlayRunnable = this::hidePlayerOverlay;
    private boolean vlcPlaying = false;
    private boolean vlcVideoOutputSeen = false;
    /**
     * Incremented on every VLC start and stop; events from a player of an older session are
     * dropped.
     */
    private int vlcSessionId = 0;

    private int vlcRetryCount = 0;
    private long vlcResumePositionMs = 0L;
    private long vlcLastKnownPositionMs = 0L;
    /**
     * Maps an original URL to its resolved playable URL. Written from executor threads and read on
     * the UI thread, so it is concurrent; entries stay until the screen is destroyed.
     */
    private final ConcurrentHashMap<String, String> resolvedUrlCache = new ConcurrentHashMap<>();
    /**
     * Marks URLs with a prefetch in flight, so warmLiveUrl starts at most one per URL; only
     * whether a key is present matters.
     */
    private final ConcurrentHashMap<String, Boolean> resolvingUrlCache = new ConcurrentHashMap<>();
    /**
     * Two worker threads that both prefetch neighbours and resolve URLs on demand; shutdownNow in
     * onDestroy drops queued work.
     */
    private final ExecutorService zapWarmExecutor = Executors.newFixedThreadPool(2);
    private OnBackInvokedCallback modernBackCallback;
    /**
     * Set with a reason whenever an alternate decoder or player becomes possible for the current
     * item; cleared on each item change.
     */
    private boolean advancedFallbackAvailable = false;
    private String advancedFallbackReason = "";

    // Periodically records the furthest IJK position so retries can resume there.
    private final Runnable ijkProgressRunnable = new Runnable() {
        @Override public void run() {
            if (!internalIjkActive || ijkVideoPlayer == null) return;
            // Only raises the stored value, so a momentary 0 after a stall does not lose the
            // resume point; seekVodBy writes it directly, including backwards.
            long pos = safeIjkPosition(); if (pos > ijkLastKnownPositionMs) ijkLastKnownPositionMs = pos;
            // Reschedules itself every 5 s until IJK stops; stopInternalIjk and onPrepared remove
            // pending copies so at most one chain runs.
            overlayHandler.postDelayed(this, 5000);
        }
    };


    /**
     * Builds the UI, reads the queue, configures ExoPlayer and starts the first item.
     * configureIjkPlayer runs before any IJK start because it installs IJK as the library's player
     * manager.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_player);
        // On API 33 and later back gestures reach returnToChannelList through this callback; back
        // keys are also handled in dispatchKeyEvent.
        registerModernBackHandler();
        title=findViewById(R.id.playerTitle); backButton=findViewById(R.id.backButton); epgBox=findViewById(R.id.playerEpgBox);
        externalPlayerButton=findViewById(R.id.externalPlayerButton);
        phoneTouchControls=findViewById(R.id.phoneTouchControls); touchPreviousButton=findViewById(R.id.touchPreviousButton);
        touchRewindButton=findViewById(R.id.touchRewindButton); touchFastForwardButton=findViewById(R.id.touchFastForwardButton); touchNextButton=findViewById(R.id.touchNextButton);
        playerView=findViewById(R.id.playerView); ijkVideoPlayer=findViewById(R.id.ijkVideoPlayer); vlcVideoLayout=findViewById(R.id.vlcVideoLayout);
        configureIjkPlayer();
        backButton.setOnClickListener(v -> finish());
        // On TV the remote's back key is enough, so the on-screen back button is hidden; phones
        // get a visible styled button.
        if (isTvDevice()) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            backButton.setBackgroundResource(R.drawable.phone_list_button);
            backButton.setTextColor(getColor(android.R.color.white));
            backButton.setAlpha(0.92f);
        }
        // The button starts hidden; its label and click action are replaced later by the VLC, IJK
        // and external-player paths.
        if (externalPlayerButton != null) {
            externalPlayerButton.setVisibility(View.GONE);
            externalPlayerButton.setText("FULL IJK");
            externalPlayerButton.setOnClickListener(v -> startInternalIjkForCurrent("Manual Full IJK player"));
        }

        if (touchPreviousButton != null) touchPreviousButton.setOnClickListener(v -> handlePhonePreviousMedia());
        if (touchRewindButton != null) touchRewindButton.setOnClickListener(v -> handlePhoneRewind());
        if (touchFastForwardButton != null) touchFastForwardButton.setOnClickListener(v -> handlePhoneFastForward());
        if (touchNextButton != null) touchNextButton.setOnClickListener(v -> handlePhoneNextMedia());
        // The touch bar stays hidden until updatePhoneTouchControls sees a non-TV device with IJK
        // or VLC active.
        if (phoneTouchControls != null) phoneTouchControls.setVisibility(View.GONE);
        showPlayerOverlay();
        playerView.setOnClickListener(v -> showPlayerOverlay());
        // Returning false lets the view still handle the touch itself, so the ExoPlayer controller
        // keeps working while the overlay wakes.
        playerView.setOnTouchListener((v, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) showPlayerOverlay(); return false; });
        if (vlcVideoLayout != null) {
            vlcVideoLayout.setOnClickListener(v -> showPlayerOverlay());
            vlcVideoLayout.setOnTouchListener((v, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) showPlayerOverlay(); return false; });
        }
        if (ijkVideoPlayer != null) {
            ijkVideoPlayer.setOnClickListener(v -> showPlayerOverlay());
            ijkVideoPlayer.setOnTouchListener((v, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) showPlayerOverlay(); return false; });
            // Called when IJK reports a video size: records the position and refreshes title and
            // overlay, but only while IJK is the active back end.
            ijkVideoPlayer.setVideoOutputListener((width, height) -> {
                if (!internalIjkActive) return;
                long pos=safeIjkPosition(); if(pos>ijkLastKnownPositionMs)ijkLastKnownPositionMs=pos;
                updateTitle(null);
                showPlayerOverlay();
            });
        }
        api=new ApiClient(ApiClient.API_BASE); token=getIntent().getStringExtra("token");
        // A queue snapshot, when present, replaces all five array extras.
        PlaybackQueue.Snapshot snapshot=PlaybackQueue.get(getIntent().getStringExtra("queue_id"));
        if(snapshot!=null){titles=snapshot.titles; urls=snapshot.urls; streamIds=snapshot.streamIds; kinds=snapshot.kinds; formats=snapshot.formats;}
        else {titles=getIntent().getStringArrayExtra("titles"); urls=getIntent().getStringArrayExtra("urls"); streamIds=getIntent().getStringArrayExtra("stream_ids"); kinds=getIntent().getStringArrayExtra("kinds"); formats=getIntent().getStringArrayExtra("formats");}
        // With no URL array, falls back to a single stream_url extra; a missing one becomes an
        // empty string, which adds no item and leads to the 'Stream URL empty' message.
        int startIndex=getIntent().getIntExtra("index",0); if(urls==null||urls.length==0){String one=getIntent().getStringExtra("stream_url"); String oneTitle=getIntent().getStringExtra("title"); urls=new String[]{one==null?"":one}; titles=new String[]{oneTitle==null?"Norrevan Player":oneTitle}; formats=new String[]{getIntent().getStringExtra("format")}; startIndex=0;}
        // After this, titles has exactly urls.length entries, so titles[i] exists for each urls
        // index; missing or mismatched titles become the generic name.
        if(titles==null||titles.length!=urls.length){titles=new String[urls.length]; for(int i=0;i<titles.length;i++)titles[i]="Norrevan Player";}
        // An out-of-range start index plays the first entry; for example index 7 with 5 URLs
        // becomes 0.
        if(startIndex<0||startIndex>=urls.length)startIndex=0; title.setText(currentTitle(startIndex)+"\nLoading stream...");
        // Without a token the map stays empty, which turns off header injection in the data source
        // below.
        Map<String,String> requestHeaders=new HashMap<>(); if(token!=null&&!token.isEmpty())requestHeaders.put("Authorization","Bearer "+token);
        DefaultHttpDataSource.Factory httpFactory=new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(25000).setReadTimeoutMs(45000).setUserAgent("NorrevanTV/1.9.8.12 AndroidTV");
        // Adds the bearer header per request only when the request host equals the API host, so
        // requests to other stream hosts go out without the token.
        DataSource.Factory exoDataSourceFactory=new ResolvingDataSource.Factory(httpFactory, dataSpec -> (!requestHeaders.isEmpty() && needsApiAuthorization(dataSpec.uri.toString())) ? dataSpec.withAdditionalHeaders(requestHeaders) : dataSpec);
        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialize.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        player=new ExoPlayer.Builder(this).setRenderersFactory(renderers).setMediaSourceFactory(new DefaultMediaSourceFactory(exoDataSourceFactory)).build();
        // Next and previous buttons in the ExoPlayer controller move between items in ExoPlayer's
        // own list, which holds only non-empty URLs.
        playerView.setPlayer(player); playerView.setControllerAutoShow(true); playerView.setShowNextButton(true); playerView.setShowPreviousButton(true); playerView.requestFocus();
        // Item change resets per-item flags and restarts playback; READY refreshes the title,
        // loads EPG and warms neighbours. Decoding and unsupported-container errors schedule one
        // IJK start 500 ms later, bad HTTP status shows 'temporarily unavailable', and other
        // errors only show a message.
        player.addListener(new Player.Listener(){ @Override public void onMediaItemTransition(MediaItem mediaItem, int reason){ lastEpgIndex=-1; autoIjkTriedForCurrent=false; forceSoftwareCodecForVlc=false; advancedFallbackAvailable=false; if(externalPlayerButton!=null)externalPlayerButton.setVisibility(View.GONE); clearEpgOverlay(); updateTitle("Buffering..."); if(player!=null){player.setPlayWhenReady(true); if(player.getPlaybackState()==Player.STATE_IDLE)player.prepare(); player.play();} loadEpgForCurrent(); } @Override public void onPlaybackStateChanged(int playbackState){ if(playbackState==Player.STATE_READY){updateTitle(null); loadEpgForCurrent(); warmAdjacentLiveUrls(currentIndex()); showPlayerOverlay();}else if(playbackState==Player.STATE_BUFFERING){showPlayerOverlay(false); updateTitle("Buffering...");}else if(playbackState==Player.STATE_ENDED){showPlayerOverlay(false); updateTitle("Ended");}} @Override public void onTracksChanged(Tracks tracks){ detectAudioCompatibility(tracks); } @Override public void onPlayerError(PlaybackException e){ showPlayerOverlay(false); String msg="This channel cannot be played by the internal player."; if(e.errorCode==PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)msg="Channel temporarily unavailable."; else if(e.errorCode==PlaybackException.ERROR_CODE_DECODING_FAILED || e.errorCode==PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED){msg="Format not supported by the default decoder. Starting Full IJK player..."; showAdvancedFallback("FULL IJK","Codec fallback"); if(!autoIjkTriedForCurrent){autoIjkTriedForCurrent=true; overlayHandler.postDelayed(()->startInternalIjkForCurrent("Codec fallback"),500);} } title.setText(currentTitle(currentIndex())+"\n"+msg+"\nPress Next for another channel, or Back for the list.");} });
        // Empty URLs are skipped. The media id keeps the urls index, which exoItemIndex and
        // currentIndex map to and from the player item index.
        for(int i=0;i<urls.length;i++) if(urls[i]!=null && !urls[i].trim().isEmpty()) player.addMediaItem(new MediaItem.Builder().setUri(Uri.parse(urls[i])).setMediaId(String.valueOf(i)).build());
        // VOD or heavy first items go to IJK; others seek ExoPlayer to the item that carries this
        // urls index. Example: urls [a, '', c] with start index 2 maps to item 1, since the empty
        // entry has no item.
        if(player.getMediaItemCount()>0){ if(useAdvancedPlayer(startIndex)) startInternalIjkForIndex(startIndex,"Full IJK VOD/MKV player"); else {player.seekTo(Math.max(0,exoItemIndex(startIndex)),0); player.prepare(); player.play(); loadEpgForCurrent();}} else title.setText("Norrevan Player\nStream URL empty. BACK to return.");
    }
    /**
     * Priority: IJK index, then VLC index, then the media id of ExoPlayer's current item, which
     * holds the urls index; 0 when nothing is loaded.
     */
    private int currentIndex(){if(internalIjkActive&&ijkIndex>=0)return ijkIndex; if(internalVlcActive&&vlcIndex>=0)return vlcIndex; MediaItem item=player==null?null:player.getCurrentMediaItem(); return item==null?0:Integer.parseInt(item.mediaId);}
    /** The player item index of a urls index, or -1 for an empty URL, which has no item. */
    private int exoItemIndex(int index){for(int i=0;i<player.getMediaItemCount();i++)if(String.valueOf(index).equals(player.getMediaItemAt(i).mediaId))return i; return -1;}
    /**
     * Falls back to the generic name for a missing, blank or out-of-range entry; an out-of-range
     * index reads the first title.
     */
    private String currentTitle(int index){ if(titles==null||titles.length==0)return "Norrevan Player"; if(index<0||index>=titles.length)index=0; return titles[index]==null||titles[index].trim().isEmpty()?"Norrevan Player":titles[index]; }

    /**
     * Builds the title, then '  (n/total)' when there is more than one URL, then the status on a
     * new line; for index 2 of 5 with 'Buffering...' the text is 'Name  (3/5)' and 'Buffering...'
     * below it.
     */
    private void updateTitle(String status){int index=currentIndex(); String t=currentTitle(index); if(urls!=null&&urls.length>1)t+="  ("+(index+1)+"/"+urls.length+")"; if(status!=null&&!status.isEmpty())t+="\n"+status; title.setText(t);}
    /**
     * Lower-case substring test over title, format and URL together; any 4K, UHD, 2160, HEVC,
     * H.265, HDR, Main10, MKV or WebM marker counts, so a title merely containing 'hdr' also
     * matches.
     */
    private boolean isHeavyVideo(int index){
        String f=formats!=null&&index>=0&&index<formats.length&&formats[index]!=null?formats[index]:"";
        String combined=(currentTitle(index)+" "+f+" "+(urls!=null&&index>=0&&index<urls.length?urls[index]:"")).toLowerCase(Locale.US);
        return combined.contains("4k") || combined.contains("uhd") || combined.contains("2160") || combined.contains("hevc") ||
               combined.contains("h.265") || combined.contains("h265") || combined.contains("hdr") || combined.contains("main10") ||
               combined.contains(".mkv") || combined.contains("ext=mkv") || combined.contains(".webm") || combined.contains("ext=webm");
    }
    private boolean useAdvancedPlayer(int index){
        // Light live streams use ExoPlayer; VOD and heavy formats go to Full IJK.
        return !isLive(index) || isHeavyVideo(index);
    }

    /**
     * Starts an EPG fetch for the current live item on a plain thread, at most once per item until
     * lastEpgIndex is reset.
     */
    private void loadEpgForCurrent(){
        if (token == null) return;
        int idx = currentIndex();
        // Same item already requested: no second request, and the box keeps its text.
        if (idx == lastEpgIndex) return;
        // Cleared before the checks below, so a non-live item ends up with an empty EPG box.
        clearEpgOverlay();
        if (streamIds == null || idx < 0 || idx >= streamIds.length) return;
        // Missing kinds, or kinds shorter than idx, count as live here, unlike isLive, which
        // treats them as VOD.
        if (kinds != null && idx < kinds.length && !"live".equals(kinds[idx])) return;
        String sid = streamIds[idx];
        if (sid == null || sid.trim().isEmpty()) return;
        // Recorded before the request finishes, so a failed fetch is not repeated for this item
        // until something resets the marker.
        lastEpgIndex = idx;
        new Thread(() -> {
            try {
                // Network call and JSON parsing run off the UI thread; any exception is swallowed
                // and leaves the box empty.
                JSONObject epg = new JSONObject(api.getEpgForStream(token, sid));
                String text = formatEpg(epg);
                // A result for an item that is no longer current is dropped. The "EPG not found"
                // text from formatEpg is never shown.
                runOnUiThread(() -> {
                    if (idx != currentIndex()) return;
                    String base = currentTitle(idx);
                    if (urls != null && urls.length > 1) base += "  (" + (idx + 1) + "/" + urls.length + ")";
                    // Rewrites the title without any status line, which removes a 'Buffering...'
                    // line left from loading.
                    title.setText(base);
                    if (epgBox != null && text != null && !text.trim().isEmpty() && !text.contains("EPG not found")) {
                        epgBox.setText(text.trim());
                    }
                    showPlayerOverlay();
                });
            } catch (Exception ignored) {}
        }).start();
    }
    /**
     * Builds 'Now: title  HH:mm-HH:mm', 'Next: ...' and 'Progress: n%' lines from the now, next
     * and progress_percent keys; each line starts with a newline, which the caller trims.
     */
    private String formatEpg(JSONObject epg){ JSONObject now=epg.optJSONObject("now"); JSONObject next=epg.optJSONObject("next"); StringBuilder b=new StringBuilder(); if(now!=null){b.append("\nNow: ").append(now.optString("title","")).append(timeRange(now));} if(next!=null){b.append("\nNext: ").append(next.optString("title","")).append(timeRange(next));} if(epg.has("progress_percent"))b.append("\nProgress: ").append(epg.optInt("progress_percent",0)).append("%"); return b.length()==0?"\nEPG not found":b.toString(); }
    /**
     * start_ts and stop_ts are Unix seconds, multiplied by 1000 for Date and shown in the device
     * time zone; either being missing or 0 drops the range. Example: 1800 and 5400 show as
     * 00:30-01:30 in UTC.
     */
    private String timeRange(JSONObject o){long s=o.optLong("start_ts",0), e=o.optLong("stop_ts",0); if(s>0&&e>0){SimpleDateFormat f=new SimpleDateFormat("HH:mm",Locale.getDefault()); return "  "+f.format(new Date(s*1000))+"-"+f.format(new Date(e*1000));} return "";}

    private void registerModernBackHandler(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            // The callback does the same as the back key: it finishes the activity and returns to
            // the list.
            modernBackCallback=this::returnToChannelList;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,modernBackCallback);
        }
    }
    private void returnToChannelList(){
        finish();
    }
    /**
     * Keys that count as 'select' on a remote or gamepad.
     */
    private boolean isRemoteSelectKey(int keyCode){
        return keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER ||
               keyCode==KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode==KeyEvent.KEYCODE_BUTTON_A;
    }

    /**
     * Handles remote keys before the views see them. Actions fire only on the first ACTION_DOWN,
     * but the handled keys also consume their repeats and ACTION_UP, so a held key zaps one
     * channel or seeks one step.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        if(event==null) return false;
        int keyCode=event.getKeyCode();
        boolean down=event.getAction()==KeyEvent.ACTION_DOWN;
        boolean first=down && event.getRepeatCount()==0;
        if(keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_ESCAPE){
            if(first) returnToChannelList();
            return true;
        }
        if(keyCode==KeyEvent.KEYCODE_MEDIA_NEXT || keyCode==KeyEvent.KEYCODE_CHANNEL_UP){
            // playIndex clamps rather than wraps, so Next on the last item restarts it and
            // Previous on the first restarts the first.
            if(first) playIndex(currentIndex()+1); return true;
        }
        if(keyCode==KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode==KeyEvent.KEYCODE_CHANNEL_DOWN){
            if(first) playIndex(currentIndex()-1); return true;
        }
        // Live: UP/DOWN zap channels. VOD: LEFT/RIGHT seek.
        if(isLive(currentIndex()) && keyCode==KeyEvent.KEYCODE_DPAD_UP){
            if(first) playIndex(currentIndex()-1);
            return true;
        }
        if(isLive(currentIndex()) && keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
            if(first) playIndex(currentIndex()+1);
            return true;
        }
        // For VOD, left and right are taken before the ExoPlayer controller sees them and seek 30
        // s in whichever back end is active.
        if(!isLive(currentIndex()) && keyCode==KeyEvent.KEYCODE_DPAD_LEFT){

            if(first) seekVodBy(-VOD_SEEK_STEP_MS);
            return true;
        }
        if(!isLive(currentIndex()) && keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){

            if(first) seekVodBy(VOD_SEEK_STEP_MS);
            return true;
        }
        // MENU opens the ExoPlayer controller when its view is showing; the overlay is shown
        // without auto-hide.
        if(keyCode==KeyEvent.KEYCODE_MENU){
            if(first){
                showPlayerOverlay(false);
                if(playerView!=null && playerView.getVisibility()==View.VISIBLE){
                    playerView.showController();
                    playerView.requestFocus();
                }
            }
            return true;
        }
        // Select clicks the back or fallback button when one of them has focus; otherwise it wakes
        // the overlay and falls through to the player view.
        if(isRemoteSelectKey(keyCode)){
            View focus=getCurrentFocus();
            if(first && focus!=null && (focus==backButton || focus==externalPlayerButton)){
                focus.performClick(); return true;
            }
            showPlayerOverlay();
        }
        // Remaining keys go to the ExoPlayer view first, taking focus if needed; keys it does not
        // handle reach the default dispatch.
        if(playerView!=null && playerView.getVisibility()==View.VISIBLE){
            if(!playerView.hasFocus()) playerView.requestFocus();
            if(playerView.dispatchKeyEvent(event)) return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Switches to a urls index clamped to the list: resets all per-item retry, resume and decoding
     * state, stops IJK and VLC, then starts ExoPlayer or IJK.
     */
    private void playIndex(int index){
        if(urls==null||urls.length==0)return;
        if(index<0)index=0;
        if(index>=urls.length)index=urls.length-1;
        // Captured before stopInternalIjk below clears internalIjkActive.
        boolean wasInternalIjk=internalIjkActive && isLive(currentIndex());
        lastEpgIndex=-1;
        autoIjkTriedForCurrent=false;
        forceSoftwareCodecForVlc=false;
        ijkSoftwareMode=false;
        ijkRetryCount=0;
        ijkResumePositionMs=0L;
        ijkLastKnownPositionMs=0L;
        vlcRetryCount=0;
        vlcResumePositionMs=0L;
        vlcLastKnownPositionMs=0L;
        advancedFallbackAvailable=false;
        if(externalPlayerButton!=null)externalPlayerButton.setVisibility(View.GONE);
        clearEpgOverlay();
        showPlayerOverlay(false);
        updateTitle("Buffering...");
        // Both are stopped before choosing, so neither keeps decoding the previous item under the
        // new one.
        stopInternalIjk(false);
        stopInternalVlc(false);
        // Live channels stay on IJK when hinted or when zapping from a live IJK session.
        boolean ijkHintedLive=isLive(index)&&PlaybackHints.needsIjk(streamIdAt(index));
        // VOD and heavy items always go to IJK. Example: zapping from a live IJK channel to a
        // light live channel still uses IJK, while zapping from ExoPlayer to the same channel uses
        // ExoPlayer.
        if(!useAdvancedPlayer(index)&&!ijkHintedLive&&!(wasInternalIjk&&isLive(index))) startExoForIndex(index);
        else startInternalIjkForIndex(index, isLive(index)?"Fast live player":"Full IJK VOD/MKV player");
    }

    /**
     * index is a urls index. An entry with an empty URL has no player item and is not started.
     */
    private void startExoForIndex(int index){
        // The index is mapped to an ExoPlayer item index; -1 for an empty URL returns before
        // anything is stopped or shown.
        int item=player==null?-1:exoItemIndex(index);
        if(item<0)return;
        stopInternalIjk(false);
        stopInternalVlc(false);
        playerView.setVisibility(View.VISIBLE);
        playerView.requestFocus();
        // Default position puts a live item at its live edge and VOD at its start, rather than a
        // stale position from an earlier visit.
        player.seekToDefaultPosition(item);
        // A player left IDLE by an error needs prepare again before it can play.
        if(player.getPlaybackState()==Player.STATE_IDLE)player.prepare();
        player.setPlayWhenReady(true);
        player.play();
        warmAdjacentLiveUrls(index);
        loadEpgForCurrent();
    }

    /**
     * Scans ExoPlayer's audio track groups and moves AC-3-only content to IJK; ignored while IJK
     * or VLC is active, whose tracks are not reported here.
     */
    private void detectAudioCompatibility(Tracks tracks){
        if(tracks==null || internalVlcActive || internalIjkActive) return;
        boolean hasAc3=false;
        boolean hasNonAc3=false;
        boolean selectedAc3=false;
        boolean selectedNonAc3=false;
        try{
            for(Tracks.Group group:tracks.getGroups()){
                if(group.getType()!=C.TRACK_TYPE_AUDIO)continue;
                for(int i=0;i<group.length;i++){
                    Format format=group.getTrackFormat(i);
                    boolean ac3=isAc3AudioFormat(format);
                    boolean selected=group.isTrackSelected(i);
                    if(ac3){
                        hasAc3=true;
                        if(selected)selectedAc3=true;
                    } else {
                        hasNonAc3=true;
                        if(selected)selectedNonAc3=true;
                    }
                }
            }
        }catch(Exception ignored){}

        // Only AC-3 audio available or selected: switch to Full IJK.
        boolean requiresIjk=(selectedAc3 && !selectedNonAc3) || (hasAc3 && !hasNonAc3);
        // Example: tracks [AC-3 selected, AAC not selected] set selectedAc3 and hasNonAc3, so the
        // first clause is true and IJK starts; [AC-3, AAC selected] gives false and only records
        // the optional fallback.
        if(requiresIjk){
            // Remembers the stream id, so playIndex later sends this live channel straight to IJK.
            PlaybackHints.markNeedsIjk(streamIdAt(currentIndex()));
            showAdvancedFallback("FULL IJK","AC3 audio mode");
            if(!autoIjkTriedForCurrent){
                autoIjkTriedForCurrent=true;
                int detectAt=currentIndex();
                title.setText(currentTitle(detectAt)+"\nDolby AC-3/A52 audio detected. Starting compatible player...");
                showPlayerOverlay(false);
                // The delayed start checks again that no other back end took over and that the
                // item has not changed in the 80 ms.
                overlayHandler.postDelayed(()->{ if(!internalIjkActive&&!internalVlcActive&&currentIndex()==detectAt) startInternalIjkForIndex(detectAt,"Dolby AC-3/A52 audio mode"); },80);
            }
        } else if(hasAc3){
            showAdvancedFallback("FULL IJK","AC3 optional fallback");
        }
    }
    /**
     * Matches AC-3, E-AC-3 and A52 spellings in either the sample MIME type or the codecs string,
     * ignoring case; a null format is not AC-3.
     */
    private boolean isAc3AudioFormat(Format format){
        if(format==null)return false;
        String mime=format.sampleMimeType==null?"":format.sampleMimeType.toLowerCase(Locale.US);
        String codecs=format.codecs==null?"":format.codecs.toLowerCase(Locale.US);
        return mime.contains("ac3") || mime.contains("ac-3") || mime.contains("eac3") || mime.contains("e-ac-3") || mime.contains("ec-3") || mime.contains("a52")
            || codecs.contains("ac3") || codecs.contains("ac-3") || codecs.contains("eac3") || codecs.contains("e-ac-3") || codecs.contains("ec-3") || codecs.contains("a52");
    }

    /**
     * Records that an alternate player is possible and why, while keeping the button hidden at
     * zero alpha; it becomes visible through showExternalFallbackButton.
     */
    private void showAdvancedFallback(String label, String reason){
        advancedFallbackAvailable = true;
        advancedFallbackReason = reason == null ? "" : reason;
        if(externalPlayerButton!=null){
            externalPlayerButton.setAlpha(0f);
            externalPlayerButton.setVisibility(View.GONE);
        }
    }


    /**
     * Each hide is wrapped on its own, so a control the player view lacks does not stop the others
     * from being hidden.
     */
    private void configureIjkPlayer(){
        PlayerFactory.setPlayManager(IjkPlayerManager.class);
        IjkPlayerManager.setLogLevel(IjkMediaPlayer.IJK_LOG_WARN);
        if(ijkVideoPlayer==null)return;
        try{ ijkVideoPlayer.getTitleTextView().setVisibility(View.GONE); }catch(Exception ignored){}
        try{ ijkVideoPlayer.getBackButton().setVisibility(View.GONE); }catch(Exception ignored){}
        try{ ijkVideoPlayer.getFullscreenButton().setVisibility(View.GONE); }catch(Exception ignored){}
        try{ ijkVideoPlayer.setIsTouchWiget(false); }catch(Exception ignored){}
        try{ ijkVideoPlayer.setNeedShowWifiTip(false); }catch(Exception ignored){}
        try{ ijkVideoPlayer.setShowPauseCover(false); }catch(Exception ignored){}
    }
    /**
     * Builds the global IJK option list before each start. liveFast means live and not heavy and
     * picks small buffers and probes for fast zapping; anything else gets large ones. Example: a
     * live HEVC channel is not liveFast, so it gets a 64 MiB buffer and a 20 MiB probe.
     */
    private void applyIjkOptions(boolean softwareMode,String playableUrl){
        boolean liveFast=isLive(ijkIndex)&&!isHeavyVideo(ijkIndex);
        if(softwareMode){
            GSYVideoType.disableMediaCodec(); GSYVideoType.disableMediaCodecTexture();
        } else {
            GSYVideoType.enableMediaCodec(); GSYVideoType.enableMediaCodecTexture();
        }

        ArrayList<VideoOptionModel> options=new ArrayList<>();
        // 1 turns on MediaCodec hardware decoding for all video codecs, 0 leaves decoding to
        // FFmpeg in software.
        int hardwareDecode = softwareMode ? 0 : 1;
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec", hardwareDecode));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-hevc", hardwareDecode));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-all-videos", hardwareDecode));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-auto-rotate", hardwareDecode));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"mediacodec-handle-resolution-change", hardwareDecode));
        // Software mode allows more frame dropping, 5 instead of 1, so decoding can keep up with
        // the audio.
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"framedrop", softwareMode ? 5 : 1));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"start-on-prepared", 1));
        // Live turns packet buffering off to start sooner; VOD keeps it on.
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"packet-buffering", isLive(ijkIndex)?0:1));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"infbuf", 0));
        // liveFast: 8 MiB buffer and 20 frames before starting; otherwise 64 MiB and 100 frames.
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"max-buffer-size", liveFast ? 8*1024*1024 : 64*1024*1024));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"min-frames", liveFast ? 20 : 100));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"opensles", 0));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER,"enable-accurate-seek", 1));

        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"reconnect", 1));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"reconnect_streamed", 1));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"reconnect_delay_max", 10));
        // Read/write timeout in microseconds: 45,000,000 is 45 s, the same as the ExoPlayer read
        // timeout.
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"rw_timeout", 45000000));
        // Small probe for fast live zapping, large probe for VOD/heavy streams.
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"probesize", liveFast ? 512*1024 : 20*1024*1024));
        // Microseconds: 1 s of analysis for liveFast streams, 20 s otherwise.
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"analyzeduration", liveFast ? 1000000 : 20000000));
        if(liveFast){
            options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"fflags", "nobuffer"));
            options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"flush_packets", 1));
        }
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"http-detect-range-support", 0));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"multiple_requests", 1));
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"user_agent", "NorrevanTV/1.9.8.12 AndroidTV Full-IJK/FFmpeg"));
        // Token header only for the API host, ended with CRLF as the FFmpeg headers option
        // expects.
        if(needsApiAuthorization(playableUrl) && token!=null && !token.isEmpty()){
            options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT,"headers","Authorization: Bearer "+token+"\r\n"));
        }
        options.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_CODEC,"skip_loop_filter", softwareMode ? 8 : 0));
        // The list is global to the IJK manager, so it has to be set before setUp and
        // startPlayLogic of this session.
        GSYVideoManager.instance().setOptionModelList(options);
    }
    /**
     * Makes IJK the active back end for a urls index: stops VLC and any earlier IJK session,
     * pauses ExoPlayer, opens a new session, then plays a cached resolved URL at once or resolves
     * it first. ijkSoftwareMode and ijkResumePositionMs are left as they are, so retries set them
     * before calling.
     */
    private void startInternalIjkForIndex(int index,String reason){
        // Without the IJK view there is nothing to play into, so the external player button is
        // offered instead.
        if(ijkVideoPlayer==null){title.setText(currentTitle(index)+"\nFull IJK player view is unavailable.");showExternalFallbackButton();return;}
        if(urls==null||index<0||index>=urls.length)return;
        String original=urls[index];
        if(original==null||original.trim().isEmpty())return;
        stopInternalVlc(false);
        // The stop bumps the session id; the increment below then gives this start its own id.
        stopInternalIjk(false);
        internalIjkActive=true;
        ijkIndex=index;
        try { if(player!=null) player.pause(); } catch(Exception ignored){}
        if(playerView!=null)playerView.setVisibility(View.GONE);
        if(vlcVideoLayout!=null)vlcVideoLayout.setVisibility(View.GONE);
        ijkVideoPlayer.setVisibility(View.VISIBLE);
        int sessionId=++ijkSessionId;
        lastEpgIndex=-1;
        updateTitle(reason==null||reason.isEmpty()?"Starting stable VOD player...":reason);
        showPlayerOverlay(false);
        loadEpgForCurrent();
        String cachedUrl=resolvedUrlCache.get(original);
        if(cachedUrl!=null&&!cachedUrl.trim().isEmpty()){
            playWithInternalIjk(cachedUrl,index,sessionId);
        } else {
            // The resolved callback carries this sessionId, so a result that arrives after another
            // start is ignored in playWithInternalIjk.
            resolvePlaybackUrlAsync(original,resolved->playWithInternalIjk(resolved,index,sessionId));
        }
        warmAdjacentLiveUrls(index);
    }
    /**
     * Reads ijkSoftwareMode once, so every callback of this session reports and acts on the mode
     * it started with; returns early when the session was replaced while the URL was resolving.
     */
    private void playWithInternalIjk(String url,int index,int sessionId){
        if(!internalIjkActive||sessionId!=ijkSessionId||ijkVideoPlayer==null)return;
        final boolean softwareMode=ijkSoftwareMode;
        try{
            applyIjkOptions(softwareMode,url);
            ijkVideoPlayer.setVideoAllCallBack(new GSYSampleCallBack(){
                @Override public void onPrepared(String url,Object... objects){
                    super.onPrepared(url,objects);
                    if(!internalIjkActive||sessionId!=ijkSessionId)return;
                    // Restarts the progress poll so only one chain runs for this session.
                    overlayHandler.removeCallbacks(ijkProgressRunnable);
                    overlayHandler.postDelayed(ijkProgressRunnable,5000);
                    updateTitle(softwareMode?"Full IJK software video":"Full IJK hardware video");
                    warmAdjacentLiveUrls(index);
                    showAdvancedFallback(softwareMode?"OPEN PLAYER":"SW VIDEO",softwareMode?"External fallback":"Software video fallback");
                    // After prepare, the fallback button first restarts in software IJK at the
                    // current position; once already in software mode it opens the external
                    // chooser.
                    if(externalPlayerButton!=null)externalPlayerButton.setOnClickListener(v->{
                        ijkResumePositionMs=Math.max(safeIjkPosition(),ijkLastKnownPositionMs);
                        if(!ijkSoftwareMode){ ijkSoftwareMode=true; ijkRetryCount=0; startInternalIjkForIndex(index,"Full IJK software video mode"); }
                        else openCurrentStreamWithExternalPlayer();
                    });
                    showPlayerOverlay();
                }
                @Override public void onPlayError(String url,Object... objects){
                    super.onPlayError(url,objects);
                    if(!internalIjkActive||sessionId!=ijkSessionId)return;
                    overlayHandler.removeCallbacks(ijkProgressRunnable);
                    retryIjkOrFallback("Playback connection or decoder error");
                }
                @Override public void onAutoComplete(String url,Object... objects){
                    super.onAutoComplete(url,objects);
                    if(!internalIjkActive||sessionId!=ijkSessionId)return;
                    overlayHandler.removeCallbacks(ijkProgressRunnable);
                    long pos=Math.max(safeIjkPosition(),ijkLastKnownPositionMs);
                    long dur=safeIjkDuration();
                    // A VOD over 60 s that ends more than 15 s early counts as a dropped
                    // connection. Example: duration 3,600,000 and position 1,200,000 give
                    // 1,215,000 < 3,600,000, so it retries from 20 minutes.
                    if(!isLive(index)&&dur>60000&&pos+15000<dur){
                        ijkResumePositionMs=pos;
                        retryIjkOrFallback("Premature end of VOD stream");
                        return;
                    }
                    updateTitle("Ended");
                    showPlayerOverlay(false);
                }
            });
            ijkVideoPlayer.setUp(url,false,currentTitle(index));
            // Resume positions of 1 s or less start from the beginning.
            ijkVideoPlayer.setSeekOnStart(ijkResumePositionMs>1000?ijkResumePositionMs:0);
            // The library controls are hidden again after setUp, as in configureIjkPlayer.
            try{ ijkVideoPlayer.getTitleTextView().setVisibility(View.GONE); }catch(Exception ignored){}
            try{ ijkVideoPlayer.getBackButton().setVisibility(View.GONE); }catch(Exception ignored){}
            try{ ijkVideoPlayer.getFullscreenButton().setVisibility(View.GONE); }catch(Exception ignored){}
            ijkVideoPlayer.startPlayLogic();
        }catch(Exception e){
            retryIjkOrFallback("Unable to start stable VOD player");
        }
    }
    /**
     * Returns 0 in place of negative values or exceptions, so taking the max with the last known
     * position stays meaningful.
     */
    private long safeIjkPosition(){try{if(ijkVideoPlayer==null)return 0;return Math.max(0,ijkVideoPlayer.getCurrentPositionWhenPlaying());}catch(Exception e){return 0;}}
    private long safeIjkDuration(){try{if(ijkVideoPlayer==null)return 0;return Math.max(0,ijkVideoPlayer.getDuration());}catch(Exception e){return 0;}}
    /**
     * Restarts the same index at the best known position. Sequence from a fresh item: failures 1
     * and 2 reconnect, failure 3 switches to software with the count reset, failures 4 and 5
     * reconnect in software, failure 6 shows the message and the external player button.
     */
    private void retryIjkOrFallback(String reason){
        if(!internalIjkActive||ijkIndex<0)return;
        int index=ijkIndex;
        long pos=Math.max(safeIjkPosition(),ijkLastKnownPositionMs);
        // The earlier resume point is kept when the player reports nothing useful, such as a
        // failure before any progress.
        if(pos>1000)ijkResumePositionMs=pos;
        // Reconnect twice with the same decoder, then switch to software decoding, then give up.
        if(ijkRetryCount<2){
            ijkRetryCount++;
            startInternalIjkForIndex(index,"Reconnecting stream "+ijkRetryCount+"/2");
            return;
        }
        if(!ijkSoftwareMode){
            ijkSoftwareMode=true;
            ijkRetryCount=0;
            startInternalIjkForIndex(index,"Alternative VOD decoder");
            return;
        }
        showPlayerOverlay(false);
        title.setText(currentTitle(index)+"\nFull IJK could not decode this stream after hardware and software retries.");
        showExternalFallbackButton();
    }
    private void startInternalIjkForCurrent(String reason){startInternalIjkForIndex(currentIndex(),reason);}
    /**
     * Bumps the session id first, so callbacks fired during release are ignored, then releases the
     * view's player and all library-managed videos. resumeExo only shows the ExoPlayer view again;
     * it does not restart playback.
     */
    private void stopInternalIjk(boolean resumeExo){
        ijkSessionId++;
        overlayHandler.removeCallbacks(ijkProgressRunnable);
        if(ijkVideoPlayer!=null){try{ijkVideoPlayer.getCurrentPlayer().release();}catch(Exception ignored){}ijkVideoPlayer.setVisibility(View.GONE);}
        try{GSYVideoManager.releaseAllVideos();}catch(Exception ignored){}
        internalIjkActive=false;ijkIndex=-1;if(playerView!=null&&resumeExo)playerView.setVisibility(View.VISIBLE);
    }
    private void startInternalVlcForCurrent(String reason){startInternalVlcForIndex(currentIndex(),reason);}
    /**
     * Makes VLC the active back end for a urls index. Unlike IJK it always goes through
     * resolvePlaybackUrlAsync, which checks the cache itself; ExoPlayer is only paused, not
     * stopped.
     */
    private void startInternalVlcForIndex(int index,String reason){
        if(urls==null||index<0||index>=urls.length)return;
        String rawUrl=urls[index];
        if(rawUrl==null||rawUrl.trim().isEmpty())return;
        stopInternalIjk(false);
        vlcIndex=index;
        internalVlcActive=true;
        vlcPlaying=false;
        vlcVideoOutputSeen=false;
        // Incremented before resolving, so a resolve that finishes after a newer start is dropped
        // by playWithInternalVlc.
        int sessionId=++vlcSessionId;
        lastEpgIndex=-1;
        try { if(player!=null) player.pause(); } catch(Exception ignored){}
        if(playerView!=null)playerView.setVisibility(View.GONE);
        if(vlcVideoLayout!=null)vlcVideoLayout.setVisibility(View.VISIBLE);
        updateTitle(reason==null||reason.isEmpty()?"Starting advanced player...":"Advanced player: "+reason);
        showPlayerOverlay(false);
        loadEpgForCurrent();
        resolvePlaybackUrlAsync(rawUrl, resolvedUrl -> playWithInternalVlc(resolvedUrl,index,sessionId));
    }

    /**
     * Creates a new MediaPlayer on a LibVLC built for the captured decoding mode, installs a
     * listener bound to this session, then sets the media with its caching and header options and
     * starts it.
     */
    private void playWithInternalVlc(String playableUrl,int index,int sessionId){
        if(sessionId!=vlcSessionId || !internalVlcActive)return;
        try{
            final boolean vlcSoftwareMode=forceSoftwareCodecForVlc;
            // Release any previous VLC player before attaching a new one.
            if(vlcPlayer!=null){
                try{ vlcPlayer.stop(); }catch(Exception ignored){}
                try{ vlcPlayer.detachViews(); }catch(Exception ignored){}
                try{ vlcPlayer.release(); }catch(Exception ignored){}
                vlcPlayer=null;
            }
            ensureLibVlc(vlcSoftwareMode);
            vlcPlayer = new MediaPlayer(libVLC);
            vlcPlayer.attachViews(vlcVideoLayout, null, false, false);
            // Captured per session; resumeApplied makes the seek happen only on the first Playing
            // event, since Playing can fire again after buffering.
            final long pendingResumeMs=vlcResumePositionMs;
            final boolean[] resumeApplied=new boolean[]{false};
            vlcPlayer.setEventListener(new MediaPlayer.EventListener(){
                @Override public void onEvent(MediaPlayer.Event event){
                    // Each UI action is posted with runOnUiThread and checks the session again
                    // there, since a new start can happen before the post runs.
                    if(sessionId!=vlcSessionId)return;
                    if(event.type==MediaPlayer.Event.Playing){
                        runOnUiThread(()->{
                            if(sessionId!=vlcSessionId)return;
                            vlcPlaying=true;
                            if(!resumeApplied[0] && pendingResumeMs>1000 && vlcPlayer!=null){
                                resumeApplied[0]=true;
                                try{ vlcPlayer.setTime(pendingResumeMs); }catch(Exception ignored){}
                            }
                            updateTitle(null);
                            showPlayerOverlay();
                        });
                    }else if(event.type==MediaPlayer.Event.Vout){
                        runOnUiThread(()->{
                            if(sessionId!=vlcSessionId)return;
                            vlcVideoOutputSeen=true;
                            if(!vlcSoftwareMode){
                                advancedFallbackAvailable=true;
                                if(externalPlayerButton!=null){
                                    externalPlayerButton.setAlpha(0f);
                                    externalPlayerButton.setVisibility(View.GONE);
                                    externalPlayerButton.setOnClickListener(v->{
                                        forceSoftwareCodecForVlc=true;
                                        startInternalVlcForCurrent("Manual software video mode");
                                    });
                                }
                            } else {
                                advancedFallbackAvailable=false;
                                if(externalPlayerButton!=null) externalPlayerButton.setVisibility(View.GONE);
                            }
                            updateTitle(null);
                            showPlayerOverlay();
                        });
                    }else if(event.type==MediaPlayer.Event.Buffering){
                        runOnUiThread(()->{updateTitle("Buffering...");showPlayerOverlay(false);});
                    }else if(event.type==MediaPlayer.Event.TimeChanged){
                        // Example for the check below: resumed at 600,000 ms, the retry budget
                        // resets once time passes 630,000 ms.
                        long t=safeVlcTime(); if(t>vlcLastKnownPositionMs)vlcLastKnownPositionMs=t;
                        // Playback progressed well past the resume point: reset the retry budget.
                        if(t>pendingResumeMs+30000)vlcRetryCount=0;
                    }else if(event.type==MediaPlayer.Event.EndReached){
                        runOnUiThread(()->{
                            if(sessionId!=vlcSessionId)return;
                            long pos=Math.max(safeVlcTime(),vlcLastKnownPositionMs);
                            long dur=safeVlcDuration();
                            // Same premature-end rule as IJK: a VOD over 60 s ending more than 15
                            // s before its length is retried.
                            if(!isLive(index)&&dur>60000&&pos+15000<dur){
                                retryVlcOrFallback(index,vlcSoftwareMode,"Premature end of VOD stream");
                                return;
                            }
                            updateTitle("Ended"); showPlayerOverlay(false);
                        });
                    }else if(event.type==MediaPlayer.Event.EncounteredError){
                        runOnUiThread(()->{
                            if(sessionId!=vlcSessionId)return;
                            retryVlcOrFallback(index,vlcSoftwareMode,"Playback connection or decoder error");
                        });
                    }
                }
            });
            // Per-stream options override the LibVLC defaults set in ensureLibVlc.
            Media media = new Media(libVLC, Uri.parse(playableUrl));
            // Caching in milliseconds for hardware mode: 2.5 s for live and 6 s for VOD.
            String liveCache = "2500";
            String vodCache = "6000";
            // Software mode turns off hardware decoding, forces the avcodec decoder and uses
            // larger caches: 4 s for live, 8 s for VOD.
            if(vlcSoftwareMode){
                media.setHWDecoderEnabled(false, false);
                media.addOption(":codec=avcodec,all");
                media.addOption(":no-mediacodec-dr");
                media.addOption(":no-omxil-dr");
                media.addOption(":network-caching=" + (isLive(index)?"4000":"8000"));
                media.addOption(":live-caching=3500");
                media.addOption(":file-caching=8000");
                media.addOption(":avcodec-skiploopfilter=4");
                media.addOption(":avcodec-fast");
            } else {
                media.setHWDecoderEnabled(true, false);
                media.addOption(":network-caching=" + (isLive(index)?liveCache:vodCache));
                media.addOption(":live-caching=" + liveCache);
                media.addOption(":file-caching=7000");
            }
            media.addOption(":no-video-title-show");
            media.addOption(":http-reconnect");
            media.addOption(":http-continuous");
            media.addOption(":input-fast-seek");
            media.addOption(":http-user-agent=NorrevanTV/1.9.8.12 AndroidTV VLC fallback");
            if(needsApiAuthorization(playableUrl)&&token!=null&&!token.isEmpty()) media.addOption(":http-header=Authorization: Bearer "+token);
            vlcPlayer.setMedia(media);
            // The media is released right after setMedia, following the usual LibVLC pattern in
            // which the player keeps its own reference.
            media.release();
            vlcPlayer.play();
            showAdvancedFallback(vlcSoftwareMode?"SOFTWARE":"VLC AUTO", vlcSoftwareMode?"Software fallback active":"Automatic MediaCodec active");
        }catch(Exception e){
            internalVlcActive=false;
            title.setText(currentTitle(index)+"\nAdvanced player failed. You can try external VLC.");
            showExternalFallbackButton();
        }
    }

    /**
     * Reuses the instance when its mode matches; a mode change releases and rebuilds it with
     * caches sized for that mode.
     */
    private void ensureLibVlc(boolean softwareMode){
        boolean same = libVLC != null && libVlcSoftwareMode != null && libVlcSoftwareMode.booleanValue() == softwareMode;
        if(same) return;
        if(libVLC != null){
            try{ libVLC.release(); }catch(Exception ignored){}
            libVLC = null;
        }
        ArrayList<String> libVlcOptions = new ArrayList<>();
        libVlcOptions.add("--network-caching=" + (softwareMode ? "8000" : "6000"));
        libVlcOptions.add("--live-caching=" + (softwareMode ? "4000" : "2000"));
        libVlcOptions.add("--file-caching=" + (softwareMode ? "8000" : "7000"));
        libVlcOptions.add("--no-video-title-show");
        libVlcOptions.add("--audio-time-stretch");
        libVLC = new LibVLC(this, libVlcOptions);
        libVlcSoftwareMode = softwareMode;
    }
    private long safeVlcTime(){try{if(vlcPlayer==null)return 0;return Math.max(0,vlcPlayer.getTime());}catch(Exception e){return 0;}}
    private long safeVlcDuration(){try{if(vlcPlayer==null)return 0;return Math.max(0,vlcPlayer.getLength());}catch(Exception e){return 0;}}
    /**
     * Same ladder as IJK, but reconnects wait 1.2 s on the handler and check that VLC still plays
     * this index. The software step uses the mode the failing session started with, not the
     * current field.
     */
    private void retryVlcOrFallback(int index,boolean softwareMode,String reason){
        if(!internalVlcActive||index!=vlcIndex)return;
        long pos=Math.max(safeVlcTime(),vlcLastKnownPositionMs);
        if(pos>1000)vlcResumePositionMs=pos;
        // Reconnect twice after a short delay, then switch to software decoding, then give up.
        if(vlcRetryCount<2){
            vlcRetryCount++;
            updateTitle("Reconnecting stream "+vlcRetryCount+"/2...");
            overlayHandler.postDelayed(()->{
                if(internalVlcActive&&vlcIndex==index) startInternalVlcForIndex(index,"Reconnecting stream "+vlcRetryCount+"/2");
            },1200);
            return;
        }
        if(!softwareMode){
            forceSoftwareCodecForVlc=true;
            vlcRetryCount=0;
            startInternalVlcForIndex(index,reason+" \u2022 software fallback");
            return;
        }
        showPlayerOverlay(false);
        title.setText(currentTitle(index)+"\nThe stream stopped after hardware and software retries.");
        showExternalFallbackButton();
    }

    /**
     * Only an exact 'live' kind at a valid index counts as live; missing kinds mean VOD, which
     * sends the item to IJK in useAdvancedPlayer.
     */
    private boolean isLive(int index){return kinds!=null&&index>=0&&index<kinds.length&&"live".equals(kinds[index]);}
    private interface PlaybackUrlCallback{void onResolved(String url);}
    /**
     * Compares hosts with the API base ignoring case; scheme and port are not compared, and a URL
     * without a host or one that fails to parse returns false.
     */
    private boolean needsApiAuthorization(String url){try{Uri api=Uri.parse(ApiClient.API_BASE);Uri media=Uri.parse(url);return api.getHost()!=null&&api.getHost().equalsIgnoreCase(media.getHost());}catch(Exception e){return false;}}

    /**
     * Calls back immediately on a cache hit or for a URL off the API host; API URLs are resolved
     * on the executor and delivered on the UI thread. A null or blank URL, or a null callback,
     * calls nothing.
     */
    private void resolvePlaybackUrlAsync(String url,PlaybackUrlCallback callback){
        if(url==null||url.trim().isEmpty()||callback==null)return;
        String cached=resolvedUrlCache.get(url);
        if(cached!=null&&!cached.trim().isEmpty()){callback.onResolved(cached);return;}
        if(!needsApiAuthorization(url)){
            resolvedUrlCache.put(url,url);callback.onResolved(url);return;
        }
        zapWarmExecutor.execute(()->{
            String resolved=url;
            // A failed resolve leaves the original URL, which is cached and played as is.
            try{resolved=resolveProtectedApiRedirect(url);}catch(Exception ignored){}
            String finalUrl=resolved;
            resolvedUrlCache.put(url,finalUrl);
            // Clears a prefetch marker for the same URL, if one was set, after this result is
            // cached.
            resolvingUrlCache.remove(url);
            runOnUiThread(()->callback.onResolved(finalUrl));
        });
    }

    /**
     * Prefetches the neighbours at index-1 and index+1 so zapping to them finds a resolved URL;
     * out-of-range neighbours are skipped inside warmLiveUrl.
     */
    private void warmAdjacentLiveUrls(int index){
        if(urls==null||urls.length==0||index<0||index>=urls.length)return;
        warmLiveUrl(index-1);warmLiveUrl(index+1);
    }
    private void warmLiveUrl(int index){
        if(index<0||urls==null||index>=urls.length||!isLive(index))return;
        String url=urls[index];
        // Only live URLs on the API host are warmed; others need no redirect resolution.
        if(url==null||url.trim().isEmpty()||!needsApiAuthorization(url))return;
        if(resolvedUrlCache.containsKey(url))return;
        // putIfAbsent claims the URL atomically; a second caller sees the marker and returns
        // without queuing another request.
        if(resolvingUrlCache.putIfAbsent(url,Boolean.TRUE)!=null)return;
        zapWarmExecutor.execute(()->{
            // Only non-blank results are cached; the marker is removed in finally even on failure,
            // so a later warm can try again.
            try{String resolved=resolveProtectedApiRedirect(url);if(resolved!=null&&!resolved.trim().isEmpty())resolvedUrlCache.put(url,resolved);}
            catch(Exception ignored){}finally{resolvingUrlCache.remove(url);}
        });
    }
    /**
     * Returns an empty string for any missing id, so PlaybackHints always receives a non-null key.
     */
    private String streamIdAt(int index){return (streamIds!=null&&index>=0&&index<streamIds.length&&streamIds[index]!=null)?streamIds[index]:"";}
    /**
     * Seeks the active back end by deltaMs from its current position, clamped by clampSeekTarget;
     * live items are left alone.
     */
    private void seekVodBy(long deltaMs){
        int index=currentIndex();
        if(isLive(index))return;
        if(internalIjkActive&&ijkVideoPlayer!=null){
            long pos=safeIjkPosition(),dur=safeIjkDuration(),target=clampSeekTarget(pos+deltaMs,dur);
            try{
                // The IJK manager's seekTo is invoked reflectively.
                Object manager=ijkVideoPlayer.getGSYVideoManager();
                // Looked up by name at run time with a long parameter; if the method is missing
                // the exception is ignored and ijkLastKnownPositionMs is not updated.
                manager.getClass().getMethod("seekTo",long.class).invoke(manager,target);
                ijkLastKnownPositionMs=target;
            }catch(Exception ignored){}
        }else if(internalVlcActive&&vlcPlayer!=null){
            long pos=safeVlcTime(),dur=safeVlcDuration(),target=clampSeekTarget(pos+deltaMs,dur);
            try{vlcPlayer.setTime(target);}catch(Exception ignored){}
            vlcLastKnownPositionMs=target;
        }else if(player!=null){
            // An unknown ExoPlayer duration, C.TIME_UNSET, leaves only the lower bound of 0 in
            // clampSeekTarget.
            long pos=Math.max(0,player.getCurrentPosition()),dur=player.getDuration(),target=clampSeekTarget(pos+deltaMs,dur);
            try{player.seekTo(target);}catch(Exception ignored){}
        }
        showPlayerOverlay(false);
    }
    /**
     * Keeps the target between 0 and duration-500 when the duration is known. Example: position
     * 3,590,000 plus 30,000 with duration 3,600,000 gives 3,599,500; position 10,000 minus 30,000
     * gives 0.
     */
    private long clampSeekTarget(long target,long duration){
        long safe=Math.max(0,target);
        if(duration>0&&duration!=C.TIME_UNSET)safe=Math.min(safe,Math.max(0,duration-500));
        return safe;
    }

    // Follows up to five redirects with the bearer token while the URL stays on the API host.
    private String resolveProtectedApiRedirect(String sourceUrl) throws Exception{
        String url=sourceUrl;
        for(int i=0;i<5;i++){
            if(!needsApiAuthorization(url))return url;
            URL u=new URL(url);
            HttpURLConnection connection=(HttpURLConnection)u.openConnection();
            try{
                // Redirects are followed by hand, so the token is sent only while the URL stays on
                // the API host; the first Location off that host is returned without being
                // requested.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(20000);connection.setReadTimeout(20000);
                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("User-Agent", "NorrevanTV/1.9.8.12 AndroidTV");
                if(token!=null&&!token.isEmpty())connection.setRequestProperty("Authorization","Bearer "+token);
                int code=connection.getResponseCode();
                String location=connection.getHeaderField("Location");
                // A 3xx with a Location header is resolved against the current URL, so relative
                // Location values also work.
                if(code>=300&&code<400&&location!=null&&!location.trim().isEmpty()){
                    url=new URL(u,location.trim()).toString();
                    if(!needsApiAuthorization(url))return url;
                    continue;
                }
                // Any other status, errors included, returns the current URL as it is, and the
                // player then requests it on its own.
                return url;
            }finally{connection.disconnect();}
        }
        // After five hops that all stay on the API host, the last URL is returned unresolved.
        return url;
    }

    /**
     * Shows a decoding-limit message with the given reason, or a default one for null, and offers
     * the external player.
     */
    private void show4kExternalFallback(String reason){
        String msg=reason==null?"4K HEVC Main10 needs hardware support":reason;
        if(title!=null) title.setText(currentTitle(currentIndex())+"\n"+msg+".\nAudio may work, but video may stay black if the phone cannot decode 4K HEVC Main10 fast enough, even with software codec.");
        showPlayerOverlay(false);
        showExternalFallbackButton();
    }

    /**
     * The only place that makes the fallback button visible; it fades in to 0.92 alpha and opens
     * the external chooser.
     */
    private void showExternalFallbackButton(){
        if(externalPlayerButton!=null){
            externalPlayerButton.setText("OPEN PLAYER");
            externalPlayerButton.setVisibility(View.VISIBLE);
            externalPlayerButton.setOnClickListener(v->openCurrentStreamWithExternalPlayer());
            externalPlayerButton.animate().alpha(0.92f).setDuration(150).start();
        }
    }

    /**
     * Releases the VLC player and bumps the session id, so queued events are dropped; the LibVLC
     * instance is kept for reuse. The button's action goes back to starting IJK manually.
     */
    private void stopInternalVlc(boolean resumeExo){
        if(vlcPlayer!=null){
            try{ vlcPlayer.stop(); }catch(Exception ignored){}
            try{ vlcPlayer.detachViews(); }catch(Exception ignored){}
            try{ vlcPlayer.release(); }catch(Exception ignored){}
            vlcPlayer=null;
        }
        internalVlcActive=false;
        vlcPlaying=false;
        vlcVideoOutputSeen=false;
        vlcSessionId++;
        vlcIndex=-1;
        if(vlcVideoLayout!=null)vlcVideoLayout.setVisibility(View.GONE);
        if(playerView!=null&&resumeExo)playerView.setVisibility(View.VISIBLE);
        if(externalPlayerButton!=null){
            externalPlayerButton.setOnClickListener(v->startInternalIjkForCurrent("Manual Full IJK player"));
        }
    }

    /**
     * Resolves the current URL, API redirects included, before handing it over, so the external
     * app receives the URL the redirects lead to.
     */
    private void openCurrentStreamWithExternalPlayer(){
        if(urls==null || urls.length==0)return;
        int index=currentIndex();
        if(index<0||index>=urls.length)index=0;
        String rawUrl=urls[index];
        String mediaTitle=currentTitle(index);
        if(rawUrl==null||rawUrl.trim().isEmpty())return;
        if(title!=null) title.setText(mediaTitle+"\nOpening external player...");
        showPlayerOverlay(false);
        resolvePlaybackUrlAsync(rawUrl, resolvedUrl -> launchExternalPlayer(resolvedUrl,mediaTitle));
    }
    private void launchExternalPlayer(String playableUrl,String mediaTitle){
        try{
            // Pause the internal players before handing over.
            if(player!=null) player.pause();
            if(vlcPlayer!=null) vlcPlayer.pause();
            if(internalIjkActive&&ijkVideoPlayer!=null){try{ijkVideoPlayer.getCurrentPlayer().onVideoPause();}catch(Exception ignored){}}
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(playableUrl),"video/*");
            // Needed because the chooser may be started from a callback context outside the normal
            // activity flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("title",mediaTitle);
            intent.putExtra(Intent.EXTRA_TITLE,mediaTitle);
            startActivity(Intent.createChooser(intent,"Open with external player"));
        }catch(Exception e){
            Toast.makeText(this,"Install an external video player for this stream.",Toast.LENGTH_LONG).show();
            if(title!=null) title.setText(mediaTitle+"\nExternal video player not found.");
        }
    }


    /**
     * Empties and hides the EPG box; showPlayerOverlay fades it in again only once it has text.
     */
    private void clearEpgOverlay(){
        if(epgBox!=null){epgBox.setText("");epgBox.setAlpha(0f);}
    }
    /**
     * TV when the leanback feature is present or the UI mode type is television; any failure
     * counts as not TV.
     */
    private boolean isTvDevice(){
        try{
            PackageManager pm=getPackageManager();
            if(pm!=null&&pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK))return true;
        }catch(Exception ignored){}
        try{
            return (getResources().getConfiguration().uiMode&android.content.res.Configuration.UI_MODE_TYPE_MASK)==android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        }catch(Exception e){return false;}
    }

    /**
     * Ignored on TV, where the remote keys cover the same actions.
     */
    private void handlePhonePreviousMedia(){
        if(isTvDevice()) return;
        playIndex(currentIndex()-1);
    }
    private void handlePhoneNextMedia(){
        if(isTvDevice()) return;
        playIndex(currentIndex()+1);
    }

    /**
     * Ignored on TV and for live items, which have no seekable timeline here.
     */
    private void handlePhoneRewind(){
        if(isTvDevice()||isLive(currentIndex()))return;
        seekVodBy(-VOD_SEEK_STEP_MS);
    }
    private void handlePhoneFastForward(){
        if(isTvDevice()||isLive(currentIndex()))return;
        seekVodBy(VOD_SEEK_STEP_MS);
    }

    /**
     * On phones any touch down anywhere wakes the overlay before normal dispatch continues.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){
        if(!isTvDevice()&&event!=null&&event.getActionMasked()==MotionEvent.ACTION_DOWN)showPlayerOverlay();
        return super.dispatchTouchEvent(event);
    }

    /**
     * The touch bar appears only on phones while IJK or VLC plays, since ExoPlayer brings its own
     * controller; seek buttons are hidden for live. A hidden bar starts at 0 alpha so
     * showPlayerOverlay fades it in.
     */
    private void updatePhoneTouchControls(){
        if(phoneTouchControls==null)return;
        boolean visible = !isTvDevice() && (internalIjkActive || internalVlcActive);
        if(!visible){
            phoneTouchControls.setVisibility(View.GONE);
            return;
        }
        boolean live=isLive(currentIndex());
        if(touchPreviousButton!=null)touchPreviousButton.setVisibility(View.VISIBLE);
        if(touchNextButton!=null)touchNextButton.setVisibility(View.VISIBLE);
        if(touchRewindButton!=null)touchRewindButton.setVisibility(live?View.GONE:View.VISIBLE);
        if(touchFastForwardButton!=null)touchFastForwardButton.setVisibility(live?View.GONE:View.VISIBLE);
        phoneTouchControls.animate().cancel();
        if(phoneTouchControls.getVisibility()!=View.VISIBLE){
            phoneTouchControls.setAlpha(0f);
            phoneTouchControls.setVisibility(View.VISIBLE);
        }
        phoneTouchControls.setClickable(true);
        phoneTouchControls.setEnabled(true);
    }

    private void showPlayerOverlay(){
        showPlayerOverlay(true);
    }

    /**
     * Cancels a pending hide, then fades the visible parts in over 150 ms. With autoHide a hide
     * follows 5 s later; without it the overlay stays until the next call that passes autoHide.
     */
    private void showPlayerOverlay(boolean autoHide){
        overlayHandler.removeCallbacks(hideOverlayRunnable);
        updatePhoneTouchControls();
        if(title!=null)title.animate().alpha(1f).setDuration(150).start();
        if(backButton!=null&&!isTvDevice()){
            backButton.animate().cancel();
            if(backButton.getVisibility()!=View.VISIBLE){
                backButton.setAlpha(0f);
                backButton.setVisibility(View.VISIBLE);
            }
            backButton.setClickable(true);
            backButton.setEnabled(true);
            backButton.animate().alpha(0.90f).setDuration(150).start();
        }
        if(epgBox!=null&&epgBox.getText()!=null&&epgBox.getText().length()>0){epgBox.animate().alpha(0.9f).setDuration(150).start();}
        if(externalPlayerButton!=null&&externalPlayerButton.getVisibility()==View.VISIBLE)externalPlayerButton.animate().alpha(0.92f).setDuration(150).start();
        if(phoneTouchControls!=null&&phoneTouchControls.getVisibility()==View.VISIBLE)phoneTouchControls.animate().alpha(0.92f).setDuration(150).start();
        if(autoHide)scheduleHideOverlay();
    }

    /**
     * Removing before posting keeps a single pending hide, so each call restarts the 5 s
     * countdown.
     */
    private void scheduleHideOverlay(){
        overlayHandler.removeCallbacks(hideOverlayRunnable);
        overlayHandler.postDelayed(hideOverlayRunnable,5000);
    }

    /**
     * Dims the title to 0.12 rather than hiding it. On phones the back button and touch bar are
     * disabled and set GONE at the end of the fade, so hidden controls do not take touches.
     */
    private void hidePlayerOverlay(){
        if(title!=null)title.animate().alpha(0.12f).setDuration(250).start();
        if(backButton!=null&&!isTvDevice()){
            backButton.animate().cancel();
            backButton.animate().alpha(0f).setDuration(250).withEndAction(()->{
                if(!isTvDevice()){
                    backButton.setClickable(false);
                    backButton.setEnabled(false);
                    backButton.setVisibility(View.GONE);
                }
            }).start();
        }
        if(epgBox!=null)epgBox.animate().alpha(0f).setDuration(250).start();
        if(externalPlayerButton!=null)externalPlayerButton.animate().alpha(0f).setDuration(250).start();
        if(phoneTouchControls!=null){
            phoneTouchControls.animate().cancel();
            phoneTouchControls.animate().alpha(0f).setDuration(250).withEndAction(()->{if(!isTvDevice()){phoneTouchControls.setClickable(false);phoneTouchControls.setEnabled(false);phoneTouchControls.setVisibility(View.GONE);}}).start();
        }
    }
    /**
     * IJK is paused through its own player; otherwise ExoPlayer and VLC are both paused.
     */
    @Override protected void onStop(){
        if(internalIjkActive&&ijkVideoPlayer!=null){try{ijkVideoPlayer.getCurrentPlayer().onVideoPause();}catch(Exception ignored){}}
        else {if(player!=null)player.pause(); if(vlcPlayer!=null)vlcPlayer.pause();}
        super.onStop();
    }
    /**
     * Resumes only the active back end, in the same priority order as currentIndex.
     */
    @Override protected void onStart(){
        super.onStart();
        if(internalIjkActive&&ijkVideoPlayer!=null){try{ijkVideoPlayer.getCurrentPlayer().onVideoResume(false);}catch(Exception ignored){}}
        else if(internalVlcActive&&vlcPlayer!=null){vlcPlayer.play();}
        else if(player!=null&&player.getMediaItemCount()>0){player.play();}
    }
    /**
     * Unregisters the back callback, releases all players, then stops the executor; shutdownNow
     * drops queued resolves that have not started.
     */
    @Override protected void onDestroy(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&modernBackCallback!=null){try{getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(modernBackCallback);}catch(Exception ignored){}modernBackCallback=null;}releasePlayer();try{zapWarmExecutor.shutdownNow();}catch(Exception ignored){}super.onDestroy();}
    /**
     * Stops IJK and VLC first, then releases the shared LibVLC and ExoPlayer; resetting
     * libVlcSoftwareMode to null makes ensureLibVlc build a new instance if VLC starts again.
     */
    private void releasePlayer(){
        overlayHandler.removeCallbacks(hideOverlayRunnable);
        overlayHandler.removeCallbacks(ijkProgressRunnable);
        stopInternalIjk(false);
        stopInternalVlc(false);
        if(libVLC!=null){try{libVLC.release();}catch(Exception ignored){}libVLC=null;}
        libVlcSoftwareMode=null;
        if(player!=null){player.release();player=null;}
    }
}
