/*
 * Loads a URI requested through the MediaSession into the shared ExoPlayer as a progressive
 * stream. For https requests to the configured server host, it sets authorization and client
 * headers on the shared HTTP data source factory. For any other URI, it clears those headers. Each
 * source is tagged with a MediaDescriptionCompat that QueueNavigator reads back, and the other
 * prepare entry points do nothing.
 */
package com.prilavik.one.audio.services

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.http.TimeZoneUtils
import com.prilavik.one.util.UiUtils
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.PlaybackStateCompat
import kotlin.text.equals

class UriPlaybackPreparer(private val exoPlayer: ExoPlayer,
                          private val dataSourceFactory: HttpDataSource.Factory
) : MediaSessionConnector.PlaybackPreparer {
    /**
     * Not an override, and it always returns null.
     */
    fun getCommands(): Array<String>? {
        return null;
    }

    /**
     * Preparing from a media id does nothing, and such requests are not advertised below.
     */
    override  fun onPrepareFromMediaId(value: String, playWhenReady: Boolean, bundle: Bundle?) {
    }

    /**
     * The connector enables only these two actions, combined as a bitmask: prepare from a URI and
     * play from a URI.
     */
    override fun getSupportedPrepareActions(): Long {
        return PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI
    };

    override fun onPrepareFromSearch(value: String, playWhenReady: Boolean, bundle: Bundle?) {
    }

    override fun onPrepare(playWhenReady: Boolean) {
    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, bundle: Bundle?) {
        if (uri == null) {
            return
        }
        // we should only monitor the urls coming from our Server
        if (uri.host.equals(PrilavikOne.serverHostValue, ignoreCase = true) &&
            "https".equals(uri.scheme, ignoreCase = true)) {
            // put security token etc into the HTTP header for requesting
            dataSourceFactory.setDefaultRequestProperties(mapOf(
                "Authorization" to "Bearer " + SecurityToken.getToken(),
                "UserDeviceType" to "1",
                "X-Prilavik-MobileClient-Version" to PrilavikOne.versionName,
                "Content-Type" to "application/json; charset=utf-8",
                "X-Prilavik-UtcOffset" to TimeZoneUtils.utcOffset().toString(),
                "Accept-Language" to UiUtils.getLocaleTag())
            )
        } else {
            // Clearing the map keeps headers set for an earlier server request from being sent to
            // another host, because the factory instance is shared.
            dataSourceFactory.setDefaultRequestProperties(emptyMap())
        }

        // The default extractors detect the container format from the stream itself.
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory())

        // media description, attached to the media source as its tag
        val description = MediaDescriptionCompat.Builder()
            .setMediaUri(uri)
            .build();
        // The description tag is what QueueNavigator casts back when it builds queue metadata.
        val mediaSource = mediaSourceFactory.createMediaSource(MediaItem.Builder().setUri(uri).setTag(description).build());

        //there start the audio download and playing
        exoPlayer.prepare(mediaSource);
        // Each newly prepared URI starts from position 0.
        exoPlayer.seekTo(0L)
        // The connector passes true for play-from-URI and false for prepare-from-URI. With false,
        // the source loads but stays paused.
        exoPlayer.playWhenReady = playWhenReady
    }

    /**
     * Returning false reports every custom command as not handled.
     */
    override fun onCommand(player: Player, command: String, bundle: Bundle?, resultReceiver: ResultReceiver?): Boolean {
        return false
    }
}
