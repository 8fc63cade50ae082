/*
 * Renders an about screen that switches between a main page and two text pages, for the EULA and
 * the licenses, using one local state value. AboutScreen holds the page value and gives AboutMain
 * callbacks that change it. Each LegalPage's back button sets it back to Main, while AboutMain's
 * own back button calls the outer onBack. The licenses text is read from assets by loadNdiLicenses
 * and shown through the same LegalPage layout as the EULA. LinkText draws a clickable label with
 * its address beneath it.
 */
package ru.cymeno.camera.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.cymeno.camera.R

@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Plain remember keeps the page only while this composable stays in composition, so the screen
    // starts at Main each time it is entered.
    var page by remember { mutableStateOf(AboutPage.Main) }
    when (page) {
        AboutPage.Main -> AboutMain(
            onBack = onBack,
            onEula = { page = AboutPage.Eula },
            onLicenses = { page = AboutPage.Licenses },
        )

        AboutPage.Eula -> LegalPage(
            title = stringResource(R.string.eula),
            body = stringResource(R.string.eula_body),
            onBack = { page = AboutPage.Main },
        )

        // loadNdiLicenses is called only in this branch, so its remembered text is dropped when
        // the user leaves the page, and the assets are read again on return.
        AboutPage.Licenses -> LegalPage(
            title = stringResource(R.string.licenses),
            body = loadNdiLicenses(),
            onBack = { page = AboutPage.Main },
        )
    }
}

@Composable
private fun AboutMain(
    onBack: () -> Unit,
    onEula: () -> Unit,
    onLicenses: () -> Unit,
) {
    val context = LocalContext.current
    // The inset paddings come before verticalScroll, so scrolled content stays between the status
    // and navigation bars, and the inner 24/12 dp padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        IconButton(onClick = onBack) {
            Text("←", color = Paper, fontSize = 24.sp)
        }
        Text(
            stringResource(R.string.app_name),
            color = Paper,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.version_label, "0.2.0"), color = Muted, fontSize = 14.sp)

        Spacer(Modifier.height(22.dp))
        Text(stringResource(R.string.about_free), color = Paper, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.about_body), color = Paper, fontSize = 16.sp, lineHeight = 22.sp)

        Spacer(Modifier.height(22.dp))
        // Keying remember on context keeps one lambda instance across recompositions and rebuilds
        // it only if the context changes.
        val openSite = remember(context) {
            {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example")))
            }
        }
        LinkText(stringResource(R.string.about_site), "https://studio.example", openSite)
        Spacer(Modifier.height(18.dp))
        Text(stringResource(R.string.about_protocol), color = Paper, fontSize = 15.sp, lineHeight = 21.sp)

        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.trademark), color = Muted, fontSize = 13.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(6.dp))
        val openNdi = remember(context) {
            {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ndi.video/")))
            }
        }
        LinkText("ndi.video", "https://ndi.video/", openNdi)

        Spacer(Modifier.height(22.dp))
        // An empty url still makes LinkText emit its second Text, as an empty line under the
        // label.
        LinkText(stringResource(R.string.eula), "", onEula)
        Spacer(Modifier.height(12.dp))
        LinkText(stringResource(R.string.licenses), "", onLicenses)
    }
}

@Composable
private fun LegalPage(title: String, body: String, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Ink)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        IconButton(onClick = onBack) {
            Text("←", color = Paper, fontSize = 24.sp)
        }
        Text(title, color = Paper, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(16.dp))
        Text(body, color = Paper, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(24.dp))
    }
}

/** Тексты лицензий NDI из assets. */
@Composable
private fun loadNdiLicenses(): String {
    val context = LocalContext.current
    // With no keys, the text is built once per entry into composition, and the file reads run
    // during composition itself.
    return remember {
        // Any failure opening or reading the main file, such as a missing asset, falls back to the
        // licenses_missing string.
        val base = runCatching {
            context.assets.open("licenses/libndi_licenses.txt").bufferedReader().use { it.readText() }
        }.getOrElse { context.getString(R.string.licenses_missing) }
        // Лицензии NDI Advanced дописываются, только если файл есть и не пуст.
        val adv = runCatching {
            context.assets.open("licenses/libndi_advanced_licenses.txt").bufferedReader().use { it.readText() }
        }.getOrNull()
        // The join trims trailing whitespace from the base and both ends of the extra text, so
        // base "A\n" and extra " B\n" give "A\n\nB". If the main file failed, the extra text is
        // appended to the fallback message.
        if (adv.isNullOrBlank()) base else base.trimEnd() + "\n\n" + adv.trim()
    }
}

@Composable
private fun LinkText(label: String, url: String, onClick: () -> Unit) {
    // Only the label is clickable; the url line below it has no click handler.
    Text(label, color = NdiAmber, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable(onClick = onClick))
    Text(url, color = Muted, fontSize = 13.sp)
}
