/*
 * Collects a server profile from text fields and opens one of four screens with it. Each button
 * goes through open, which reads the fields fresh at click time, stops with a toast when the
 * server URL is empty, and otherwise starts the chosen activity with the whole profile as intent
 * extras. Portal mode and Plex mode are not chosen separately: they follow from whether the MAC
 * and token fields are filled.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.lumberjacke.iMPlayer.R;

/**
 * The start: a profile (name, server URL, user name, password; a portal MAC for portal mode, a Plex
 * token for Plex mode) and a button per screen, each opened with the extras it reads.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        findViewById(R.id.catchupButton).setOnClickListener(view -> open(CatchupActivity.class));
        findViewById(R.id.moviesButton).setOnClickListener(view -> open(Parsing.class));
        findViewById(R.id.seriesButton).setOnClickListener(view -> open(Listing.class));
        findViewById(R.id.recordingsButton).setOnClickListener(view -> open(RecordingActivity.class));
    }

    /**
     * Reads an EditText by id with surrounding whitespace trimmed, so a field holding only spaces
     * counts as empty.
     */
    private String field(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void open(Class<? extends Activity> screen) {
        String url = field(R.id.serverUrl);
        // Without a URL no screen is started; every other field may be empty.
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.launcher_no_url, Toast.LENGTH_LONG).show();
            return;
        }
        String username = field(R.id.username);
        String mac = field(R.id.portalMac);
        String token = field(R.id.plexToken);
        Uri server = Uri.parse(url);
        Intent intent = new Intent(this, screen)
                .putExtra("nickname", field(R.id.profileName))
                .putExtra("username", username)
                .putExtra("password", field(R.id.password))
                .putExtra("email", username)
                .putExtra("url", url)
                .putExtra("vod_link", url + "player_api.php")
                .putExtra("stalker", !mac.isEmpty())
                .putExtra("mac", mac)
                .putExtra("plex", !token.isEmpty())
                .putExtra("token", token)
                .putExtra("scheme", server.getScheme())
                .putExtra("ip", server.getHost())
                .putExtra("port", String.valueOf(server.getPort()));
        startActivity(intent);
    }
}
