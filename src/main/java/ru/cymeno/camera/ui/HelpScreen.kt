/*
 * Shows the app's help guide as a full-screen scrolling column: a back icon, a title and intro,
 * then nine titled sections, then a done button. The icon and the button both call the same
 * onClose callback, so the caller decides what closing means. Each section comes from HelpBlock,
 * which reads a title and a body string resource and adds its own spacing above.
 */
package ru.cymeno.camera.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cymeno.camera.R

/**
 * The in-app user guide: a scrollable list of titled help sections with close controls at the top
 * and bottom. Plain [Text]s over the app theme.
 */
@Composable
fun HelpScreen(onClose: () -> Unit) {
    // Modifier order matters here. The Ink background is drawn before the status and navigation
    // bar insets, so it fills behind the system bars. The insets come before verticalScroll, so
    // the scrolled content stays clear of the bars. The last padding sits inside the scrolling
    // area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IconButton(onClick = onClose) { Icon(Icons.Default.ArrowBack, null, tint = Paper) }
        Text(
            text = stringResource(R.string.help_title),
            color = Paper, fontSize = 28.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.help_intro),
            color = Muted, fontSize = 15.sp, lineHeight = 21.sp,
        )
        // Sections appear in call order. They need no spacers between them because each HelpBlock
        // starts with an 18 dp gap.
        HelpBlock(R.string.help_net_title, R.string.help_net_body)
        HelpBlock(R.string.help_vmix_title, R.string.help_vmix_body)
        HelpBlock(R.string.help_obs_title, R.string.help_obs_body)
        HelpBlock(R.string.help_monitor_title, R.string.help_monitor_body)
        HelpBlock(R.string.help_tally_title, R.string.help_tally_body)
        HelpBlock(R.string.help_wifi_title, R.string.help_wifi_body)
        HelpBlock(R.string.help_pip_title, R.string.help_pip_body)
        HelpBlock(R.string.help_hx_title, R.string.help_hx_body)
        HelpBlock(R.string.help_meter_title, R.string.help_meter_body)
        Spacer(Modifier.height(20.dp))
        // A second close control at the end of the scroll, so the guide can be left without
        // scrolling back up to the top icon.
        Button(onClick = onClose) { Text(stringResource(R.string.help_done)) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun HelpBlock(title: Int, body: Int) {
    Spacer(Modifier.height(18.dp))
    Text(text = stringResource(title), color = Paper, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    Text(text = stringResource(body), color = Paper, fontSize = 15.sp, lineHeight = 21.sp)
}
