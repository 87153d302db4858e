package com.prilavik.one.audio.services

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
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
     * Null means this preparer declares no custom commands.
     */
    override fun getCommands(): Array<String>? {
        return null;
    }

    override  fun a(value: String?, bundle: Bundle?) {
    }

    /**
     * Only prepare and play from URI are advertised, which is why the other prepare callbacks are
     * empty.
     */
    override fun getSupportedPrepareActions(): Long {
        return PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI
    };

    override fun b(value: String?, bundle: Bundle?) {
    }

    override fun onPrepare() {
    }

    override fun onPrepareFromUri(uri: Uri?, bundle: Bundle?) {
        // A null URI is ignored and leaves the current player state untouched.
        if (uri == null) {
            return
        }
        // we should only monitor the urls coming from our Server
        if (uri.host.equals(PrilavikOne.SERVER_HOST, ignoreCase = true) &&
            "https".equals(uri.scheme, ignoreCase = true)) {
            // put security token etc into the HTTP header for requesting
            dataSourceFactory.defaultRequestProperties.a(mapOf(
                "Authorization" to "Bearer " + SecurityToken.token,
                "UserDeviceType" to "1",
                "X-Prilavik-MobileClient-Version" to PrilavikOne.versionNameProvider,
                "Content-Type" to "application/json; charset=utf-8",
                "X-Prilavik-UtcOffset" to TimeZoneUtils.utcOffset().toString(),
                "Accept-Language" to UiUtils.localeTag)
            )
        } else {
            // The factory is shared across prepares. Clearing stops headers added for an earlier
            // server URI from being sent to any other host or scheme.
            dataSourceFactory.defaultRequestProperties.clear()
        }

        val mediaSourceFactory = ExtractorMediaSource.Factory(dataSourceFactory).apply {
            setExtractorsFactory(DefaultExtractorsFactory())
        }

        // media description, attached to the media source as its tag
        val desciption = MediaDescriptionCompat.Builder()
            .b(uri)
            .build();
        // AudioService's QueueNavigator reads this tag back and casts it to
        // MediaDescriptionCompat.
        mediaSourceFactory.setTag(desciption)
        val mediaSource = mediaSourceFactory.createMediaSource(uri);

        //there start the audio download and playing
        exoPlayer.prepare(mediaSource);
        // Every newly prepared URI starts from the beginning, regardless of any earlier position.
        exoPlayer.seekTo(0L)
    }

    override fun onCommand(player: Player?, command: String?, bundle: Bundle?, resultReceiver: ResultReceiver?) {
    }
}
